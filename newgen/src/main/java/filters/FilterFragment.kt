/*
 * Builds the search query overlay entirely in code, with no layout resource. Text edits and the
 * keyboard's search key go to the SearchViewModel it shares with the activity. While the view is
 * at least started, it collects that model's state and rebuilds the row list from each emission.
 * Rows come from the suggestions when there are any, else from the history.
 */
package filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import velvitro.reader_kotlin.ui.search.viewmodels.SearchViewModel

/**
 * The search screen's query overlay: the text field, with the suggestions for the typed text or,
 * while there are none, the search history. A tap on a row or the keyboard's search action
 * searches; Back closes the overlay (through the activity's SearchViewModel).
 */
class FilterFragment : Fragment() {

    /**
     * Scoped to the activity, so the search screen and its other fragments see the same state and
     * calls.
     */
    private val searchViewModel: SearchViewModel by viewModel(ownerProducer = { requireActivity() })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val query = EditText(context).apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            isSingleLine = true
            // Sends every change, with an empty string when the text is cleared.
            doAfterTextChanged { searchViewModel.onSearchQueryTextChanged(it?.toString().orEmpty()) }
            // Consumes only the search action by returning true for it; other editor actions get
            // the default handling.
            setOnEditorActionListener { view, actionId, _ ->
                (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) searchViewModel.onSearchByText(view.text.toString()) }
            }
        }
        // Bound to the view's lifecycle, so the callback goes away with the view and a recreated
        // view adds only one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = searchViewModel.onSearchQueryBackPressed()
        })
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                searchViewModel.uiState.collect { state ->
                    rows.removeAllViews()
                    // The previous rows were cleared just before, so each state replaces the list;
                    // suggestions hide the history even while history exists.
                    if (state.searchSuggestions.isNotEmpty()) {
                        state.searchSuggestions.forEach { suggest ->
                            rows.addView(row(suggest.text) { searchViewModel.onSearchSuggestItemClicked(suggest) })
                        }
                    } else {
                        state.searchHistoryList.forEach { entry ->
                            rows.addView(row(entry.query) { searchViewModel.onSearchHistoryItemSelected(entry) })
                        }
                    }
                }
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(query)
            addView(ScrollView(context).apply { addView(rows) })
        }
    }

    private fun row(text: String, onClick: () -> Unit) = TextView(requireContext()).apply {
        this.text = text
        // 16 dp in pixels: at density 2.0 the padding is 32 px on every side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setOnClickListener { onClick() }
    }
}
