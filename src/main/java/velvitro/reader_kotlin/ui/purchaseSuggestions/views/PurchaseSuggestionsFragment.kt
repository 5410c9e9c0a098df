/*
 * Shows a user's purchase suggestions in a list and lets them add, filter and delete suggestions.
 * The view model drives the screen: its `viewState` flow delivers one-shot `Event<UiEvent>`
 * values, and `updateUI` turns each one into loading, empty or error visibility, a delete
 * confirmation, or a jump to the marketplace. A separate `openRecordEvent` stream navigates to
 * search. `SuggestFilterDialog` calls back through `FilterListener` to read the current filter and
 * apply a new one. Data is reloaded on every resume and on every filter change.
 */
package velvitro.reader_kotlin.ui.purchaseSuggestions.views

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import av.Analytics
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.FragmentPurchaseSuggestionsBinding
import hk.SuggestStatus
import mj.SearchNavigation
import mp.DeviceHelper
import mr.Event
import velvitro.reader_kotlin.ui.marketplace.MarketplaceActivity
import velvitro.reader_kotlin.ui.purchaseSuggestions.viewmodels.PurchaseSuggestionsViewModel
import velvitro.reader_kotlin.ui.purchaseSuggestions.viewmodels.PurchaseSuggestionsViewModel.UiEvent
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import rr.BaseFragment
import xm.SearchType
import zu.DeviceUtils

class PurchaseSuggestionsFragment : BaseFragment(), SuggestFilterDialog.FilterListener {
    private val viewModel: PurchaseSuggestionsViewModel by viewModel()
    private val tracker: Analytics by inject()
    private lateinit var binding: FragmentPurchaseSuggestionsBinding
    /**
     * Caches the inflated layout across view recreations, so `onCreateView` builds the binding,
     * adapter and listeners only while this is null.
     */
    private var rootView: View? = null
    /**
     * Re-inflated on every `onCreateView`; as a `lateinit`, reading it before the first
     * `onCreateView` throws.
     */
    private lateinit var errorView: View
    /**
     * Created on the first filter tap and reused for later taps.
     */
    private var filterDialog: SuggestFilterDialog? = null

    private fun setupRecyclerView() {
        // Portrait tablets get a two-column grid; phones and landscape tablets get a single-column
        // list.
        binding.recyclerView.layoutManager =
            if (DeviceUtils.isTablet(this.requireContext()) && !DeviceUtils.isLandscape(requireContext())) {
                GridLayoutManager(requireContext(), 2)
            } else {
                LinearLayoutManager(this.requireContext())
            }

        DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL).apply {
            // The decoration is attached only if the drawable resolves; a null drawable leaves the
            // list without dividers.
            ContextCompat.getDrawable(requireContext(), R.drawable.suggest_line_divider)?.let {
                setDrawable(it)
                binding.recyclerView.addItemDecoration(this)
            }
        }

        // Same condition as the grid choice, so the horizontal dividers that separate columns
        // appear only in the two-column layout.
        if (DeviceUtils.isTablet(this.requireContext()) && !DeviceUtils.isLandscape(requireContext())) {
            DividerItemDecoration(requireContext(), LinearLayoutManager.HORIZONTAL).apply {
                ContextCompat.getDrawable(requireContext(), R.drawable.suggest_line_divider)?.let {
                    setDrawable(it)
                    binding.recyclerView.addItemDecoration(this)
                }
            }
        }
    }

    private fun onAddSuggestionClicked(view: View) {
        tracker.sendEvent("EVENT_SCREEN_OPLACE")
        viewModel.onClickAddSuggestion()
    }

    private fun showErrorView() {
        // Display goes through the base class's `postOnUi` instead of running inline.
        postOnUi { displayErrorView() }
    }

    private fun displayErrorView() {
        // `errorView` may already be a child from an earlier error, and adding a view that still
        // has a parent throws, so the container is emptied first.
        binding.errorContainer.removeAllViews()
        binding.errorContainer.addView(errorView)
        binding.errorContainer.visibility = View.VISIBLE
        binding.errorContainer.bringToFront()
    }

    private fun showFilterDialog() {
        if (filterDialog == null) {
            filterDialog = SuggestFilterDialog().apply {
                this@PurchaseSuggestionsFragment.filterDialog = this
                setFilterListener(this@PurchaseSuggestionsFragment)
            }
        }
        filterDialog?.run {
            show(requireActivity().supportFragmentManager, "javaClass")
        }
    }

    private fun updateUI(it: Event<UiEvent>) {
        // A null from `getExclusiveEvent` ends handling, so an event that was already taken
        // changes nothing on screen.
        val singleEvent = it.getExclusiveEvent() ?: return
        when (singleEvent) {
            is UiEvent.Loading -> {
                clearErrorView()
                binding.loadingView.visibility = View.VISIBLE
                binding.emptyState.root.visibility = View.GONE
            }
            is UiEvent.Loaded -> {
                clearErrorView()
                binding.loadingView.visibility = View.GONE
                // The empty message shows only for an empty, unfiltered list. For example,
                // `isEmpty = true` with `isFiltered = true` gives `isGone = true`, so it stays
                // hidden.
                binding.emptyState.root.isGone = !(singleEvent.isEmpty && !singleEvent.isFiltered)
            }
            is UiEvent.Empty -> {
                clearErrorView()
                binding.emptyState.root.visibility = View.GONE
                binding.loadingView.visibility = View.GONE
            }
            is UiEvent.Error -> {
                binding.emptyState.root.visibility = View.GONE
                binding.loadingView.visibility = View.GONE
                showErrorView()
            }
            is UiEvent.NoResults -> {
                binding.emptyState.root.visibility = View.GONE
                binding.loadingView.visibility = View.GONE
                showNoResults()
            }
            is UiEvent.ConfirmDelete -> {
                tracker.sendEvent("EVENT_REMOVE_SUGGESTION")
                // Confirming passes the item to the view model for deletion; cancelling calls
                // `initUiState` to reset the screen state.
                showConfirmDialog(
                    title = R.string.SUGGESTIONS_OPL_DELETE_SUGGESTION,
                    message = R.string.SUGGESTIONS_OPL_DELETE_SUGGESTION_ALERT,
                    actionText = R.string.REUSABLE_KEY_DELETE,
                    action = {
                        viewModel.notifyDeleteItem(singleEvent.item)
                    },
                    cancelText = R.string.REUSABLE_KEY_CANCEL,
                    cancel = {
                        viewModel.initUiState()
                    }
                )
            }
            is UiEvent.NavigateToMarketplace -> {
                startActivity(
                    Intent(requireActivity(), MarketplaceActivity::class.java)
                )
            }
        }
    }

    private fun clearErrorView() {
        binding.errorContainer.removeAllViews()
        binding.errorContainer.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the filter action is handled here; every other item goes to the superclass.
        return if (item.itemId == R.id.action_suggest_purchase_filter) {
            tracker.sendEvent("EVENT_FILTER_SUGGESTIONS_BUTTON")
            showFilterDialog()
            // Returns false after opening the dialog, so the item is not reported as consumed.
            false
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is fetched again after returning from the marketplace
        // or search.
        viewModel.loadData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = getString(R.string.CONTENT_SUGGESTIONS_TITLE)
        // The second argument is true on any device that is not a phone.
        setToolbar(title, !DeviceHelper.isPhone())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Setup is skipped when `rootView` is already cached, so decorations and the click
        // listener are not added twice.
        if (rootView == null) {
            binding = FragmentPurchaseSuggestionsBinding.inflate(
                inflater, container, false
            )
            setupRecyclerView()
            binding.emptyState.emptyMessage.text = getString(R.string.SUGGESTIONS_NO_SUGGESTIONS)
            binding.recyclerView.adapter = viewModel.adapter
            binding.addButton.setOnClickListener { onAddSuggestionClicked(it) }
            rootView = binding.root
        }
        // Inflated against the current container on each call, with no attachment;
        // `displayErrorView` adds it later.
        errorView = LayoutInflater.from(requireContext())
            .inflate(R.layout.view_connection_error, container, false)
        setHasOptionsMenu(true)
        // `launchWhenStarted` runs the collector only while the fragment is at least started and
        // suspends it otherwise.
        lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect {
                updateUI(it)
            }
        }
        // Tied to the view lifecycle; each new event navigates to search with the record and the
        // `SEARCH_SUGGEST` type code.
        viewModel.openRecordEvent.observe(viewLifecycleOwner) { event ->
            event?.getExclusiveEvent()?.run {
                findNavController().navigate(SearchNavigation.toSearch(this, SearchType.SEARCH_SUGGEST.code()))
            }
        }

        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbarInclude.toolbar)

        // Returns the cached view, not `binding.root` directly, so a recreated view reuses the
        // first hierarchy.
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears existing items so only this screen's filter menu appears on the toolbar set in
        // `onCreateView`.
        menu.clear()
        inflater.inflate(R.menu.suggest_purchase, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun isStatusSelected(statusSuggest: SuggestStatus): Boolean {
        // The dialog asks this for each status, so its checkboxes reflect the filter the view
        // model last stored.
        return viewModel.getLastStatus(statusSuggest)
    }

    override fun onFilterChanged(suggestFilterStatus: HashMap<SuggestStatus, Boolean>) {

        // Every branch reloads with the same map; the branches differ only in which analytics
        // event is sent before loading. A missing map key compares unequal to both true and false.
        if (suggestFilterStatus[SuggestStatus.WAITING] == true
            && suggestFilterStatus[SuggestStatus.BOUGHT] == false
            && suggestFilterStatus[SuggestStatus.BOUGHT] == false
        ) {
            tracker.sendEvent("EVENT_FILTER_SUGGESTIONS_WAITING")
            viewModel.loadData(suggestFilterStatus)
        } else if (suggestFilterStatus[SuggestStatus.WAITING] == false
            && suggestFilterStatus[SuggestStatus.BOUGHT] == true
            && suggestFilterStatus[SuggestStatus.BOUGHT] == false
        ) {
            tracker.sendEvent("EVENT_FILTER_SUGGESTIONS_BOUGHT")
            viewModel.loadData(suggestFilterStatus)
        } else if (suggestFilterStatus[SuggestStatus.WAITING] == false
            && suggestFilterStatus[SuggestStatus.BOUGHT] == false
            && suggestFilterStatus[SuggestStatus.BOUGHT] == true
        ) {
            tracker.sendEvent("EVENT_FILTER_SUGGESTIONS_REFUSED")
            viewModel.loadData(suggestFilterStatus)
        } else {
            viewModel.loadData(suggestFilterStatus)
        }
    }

    companion object
}
