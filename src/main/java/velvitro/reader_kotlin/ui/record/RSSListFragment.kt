/*
 * Shows a full-screen dialog that lists RSS items in a grid for the record currently held by the
 * activity-scoped detail view model. onCreate passes that record's id, channel name and summary to
 * RSSListViewModel.init, and onCreateView inflates the binding, builds the adapter and starts
 * collecting uiState into updateUi. onViewCreated defers the grid setup until the RecyclerView has
 * been laid out. The binding exists only between onCreateView and onDestroyView.
 */
package velvitro.reader_kotlin.ui.record

import adapters.RSSListAdapter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.velvitro.odiloapp.databinding.RssListBinding
import es.velvitro.odiloapp.R
import extensions.setClickListener
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import utils.LayoutUtils

class RSSListFragment : DialogFragment() {
    /**
     * Non-null only from onCreateView until onDestroyView; requireBinding throws
     * IllegalStateException outside that window.
     */
    private var binding: RssListBinding? = null
    private lateinit var adapter: RSSListAdapter

    private val rssViewModel: RSSListViewModel by viewModel()
    /**
     * Shared with the activity, so item clicks reach the record detail screen that opened this
     * dialog.
     */
    private val recordDetailViewModel: RecordDetailViewModel by activityViewModel()

    /**
     * Columns are the width minus one spacing, divided by item width plus half a spacing; for
     * example, a width of 1080, an item width of 160 and a spacing of 16 give 1064 / 168 = 6.33,
     * truncated to 6.
     */
    private fun calculateSpanCount(view: RecyclerView, itemWidth : Float, spacing : Float) : Int {
        val width = if (view.width <= 0) { // no width yet: measure unconstrained
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            view.measuredWidth
        } else view.width

        // Even an unconstrained measure can yield zero, so fall back to a single column.
        if (width <= 0) {
            return 1
        }

        // Right-to-left layouts use the same column count as left-to-right ones.
        val spancount = if (LayoutUtils.isRtl()) {
            (((width - spacing)/(itemWidth + spacing/2)).toInt())
        } else (((width - spacing)/(itemWidth + spacing/2)).toInt())

        Timber.d("spanCount record: $spancount")

        // Very narrow widths truncate to 0, which is clamped to 1 for GridLayoutManager.
        return if (spancount >= 1) spancount else 1
    }

    private inline val requireBinding get() = checkNotNull(binding)

    private fun setupRecyclerView() {
        val spanCount = calculateSpanCount(
            requireBinding.recyclerView,
            resources.getDimension(R.dimen.rss_list_item_width),
            resources.getDimension(R.dimen.rss_list_item_spacing)
        )

        requireBinding.recyclerView.layoutManager =
            GridLayoutManager(
                context,
                spanCount
            )

        requireBinding.recyclerView.adapter = adapter
    }

    private fun onCloseClicked() {
        if (LayoutUtils.isRtl()) {
            findNavController().popBackStack()
        } else {
            dismiss()
        }
    }

    private fun onError(throwable: Throwable) {}

    /**
     * Runs inside the uiState collector; any error goes to onError, and the items are submitted
     * either way.
     */
    private suspend fun updateUi(uiState: RSSListViewModel.RSSListUiState) {
        requireBinding.title.text = uiState.title
        requireBinding.subtitle?.text = uiState.description

        if (uiState.error != null) {
            onError(uiState.error)
        }

        adapter.submitData(uiState.items)
    }

    override fun onStart() {
        super.onStart()

        // The window is null until the dialog exists, so nothing is applied then.
        dialog?.window?.apply {
            setLayout(MATCH_PARENT, MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Lets the transparent full-size window draw behind the system bars.
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

            setStatusBarColor(Color.TRANSPARENT)
            setWindowAnimations(R.style.AppTheme_Slide)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireBinding.recyclerView.post { setupRecyclerView() }
        requireBinding.closeButton.setClickListener {
            onCloseClicked()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_DialogFullscreen)
        // Requires recordDetailState to currently hold a RecordDetailState; any other value makes
        // these casts throw.
        rssViewModel.init(
            (recordDetailViewModel.recordDetailState.value as RecordDetailViewModel.RecordDetailState).recordId,
            (recordDetailViewModel.recordDetailState.value as RecordDetailViewModel.RecordDetailState).channelName,
            (recordDetailViewModel.recordDetailState.value as RecordDetailViewModel.RecordDetailState).summary
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = RssListBinding.inflate(inflater, container, false)

        // A click forwards the item to the detail view model first and then closes this dialog.
        adapter = RSSListAdapter { item ->
            recordDetailViewModel.onRssItemClick(item)
            dismiss()
        }

        lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on return, so
            // updateUi never touches a destroyed binding.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                rssViewModel.uiState.collect { uiState ->
                    updateUi(uiState)
                }
            }
        }

        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
