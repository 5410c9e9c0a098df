/*
 * Lists, in code, the tappable values of one search filter or the levels of one home filter, read
 * from the fragment's arguments. Each tap calls the SearchViewModel shared with the activity,
 * which runs the search. Only newInstance sets the arguments, and the framework restores that
 * bundle with the fragment, so the list survives recreation.
 */
package filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import org.koin.androidx.viewmodel.ext.android.viewModel
import velvitro.reader_kotlin.ui.search.domain.HomeFilterUI
import velvitro.reader_kotlin.ui.search.domain.SearchFilterUI
import velvitro.reader_kotlin.ui.search.viewmodels.SearchViewModel

/**
 * One tab of the search screen's filters: a filter's values, or a home filter's levels; a tap
 * searches by it (through the activity's SearchViewModel).
 */
class FilterValuesFragment : Fragment() {

    private val searchViewModel: SearchViewModel by viewModel(ownerProducer = { requireActivity() })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rows = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // Throws when the fragment was made without newInstance, since it then has no arguments.
        val args = requireArguments()
        args.getParcelable<SearchFilterUI>(ARG_FILTER)?.let { filter ->
            filter.values.forEach { value ->
                rows.addView(row(value.nameToShow) { searchViewModel.onFilterClicked(filter, value) })
            }
        }
        // Home filter levels are flattened: each first-level row is followed by its next-level
        // rows.
        args.getParcelable<HomeFilterUI>(ARG_HOME_FILTER)?.let { home ->
            home.firstLevel.forEach { first ->
                rows.addView(row(first.label) { searchViewModel.onHomeFilterClicked(home, first, null) })
                // A first-level tap passes (first, null) and a next-level tap (null, next); for a
                // level A with A1 and A2, the rows read A, A1, A2.
                first.nextLevel.forEach { next ->
                    rows.addView(row(next.labelString) { searchViewModel.onHomeFilterClicked(home, null, next) })
                }
            }
        }
        return ScrollView(requireContext()).apply { addView(rows) }
    }

    private fun row(text: String, onClick: () -> Unit) = TextView(requireContext()).apply {
        this.text = text
        // 16 dp in pixels on every side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setOnClickListener { onClick() }
    }

    companion object {
        private const val ARG_FILTER = "filter"
        private const val ARG_HOME_FILTER = "home_filter"

        fun newInstance(filter: SearchFilterUI) = FilterValuesFragment().apply { arguments = bundleOf(ARG_FILTER to filter) }

        fun newInstance(homeFilter: HomeFilterUI) =
            FilterValuesFragment().apply { arguments = bundleOf(ARG_HOME_FILTER to homeFilter) }
    }
}
