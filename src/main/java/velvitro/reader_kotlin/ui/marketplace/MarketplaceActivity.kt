/*
 * Runs a marketplace search screen with a text and voice search field, a paged results list,
 * removable facet chips, a suggestion counter with a popup, and filter and detail dialogs. Data
 * comes from SearchViewModel in two ways. Flows are collected in STARTED-scoped coroutines by
 * small collector and emitter classes that write straight into the activity's views and adapters,
 * and LiveData events trigger one-shot actions. onCreate must create the binding and adapters
 * before observeViewModel starts, because the emitters read them. The view model is told to search
 * only after the first layout pass has picked a layout manager and span count.
 */
package velvitro.reader_kotlin.ui.marketplace

import adapters.MarketplaceAdapter
import adapters.SuggestionsAdapter
import analytics.AnalyticsTracker
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.CombinedLoadStates
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import catalog.MarketplaceItem
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import common.addDivider
import common.visibleIf
import es.velvitro.odiloapp.databinding.ActivityMarketplaceBinding
import es.velvitro.odiloapp.databinding.PopupSuggestionsBinding
import es.velvitro.odiloapp.R
import extensions.calculateGridSpans
import extensions.dp
import extensions.gone
import extensions.hideKeyboard
import extensions.onClick
import extensions.setToolbarTitle
import extensions.showHomeButton
import extensions.visible
import f5.w_2
import facets.FacetsAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import velvitro.reader.domain.search.params.SearchParam
import velvitro.reader_kotlin.ui.accessibility.AccessibilityViewModel
import velvitro.reader_kotlin.ui.marketplace.views.SuggestItemDetailFragment
import velvitro.reader_kotlin.ui.search.view.SearchResultsFiltersDialog
import velvitro.reader_kotlin.ui.search.view.SearchResultsFiltersFragment
import velvitro.reader_kotlin.ui.search.viewmodels.SearchViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import suggestions.SuggestionItem
import utils.DeviceUtils

/**
 * The nested helper classes read and write this activity's private fields through their activity
 * reference. They all run in lifecycleScope, whose dispatcher is the main thread, so those fields
 * are only touched from the main thread.
 */
class MarketplaceActivity : BaseActivity() {

    companion object

    /**
     * Only UiStateEmitter registers this provider. onCreateMenu stores the Menu so the emitter can
     * toggle the filter item later, and until then optionsMenu stays null.
     */
    private inner class MenuProviderImpl : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            optionsMenu = menu
            menuInflater.inflate(R.menu.suggest_purchase, menu)
        }

        /**
         * Returns true for every item, so any selection is reported as handled even though only
         * the filter action does anything.
         */
        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            if (menuItem.itemId == R.id.action_suggest_purchase_filter)
                showFilters()
            return true
        }

        override fun onPrepareMenu(menu: Menu) {}
    }

    /**
     * Copies each accessibility value into accessibilityEnabled. UiStateEmitter reads that flag
     * before adding the menu, so true only blocks a menu not yet added and does not remove one
     * already shown.
     */
    private class AccessibilityStateEmitter(private val activity: MarketplaceActivity) {
        suspend fun emit(isAccessibilityEnabled: Boolean) {
            activity.accessibilityEnabled = isAccessibilityEnabled
        }
    }

    private class AccessibilityStateCollector(private val activity: MarketplaceActivity) {
        suspend fun collect() {
            // A fresh emitter is created per value. collect suspends until repeatOnLifecycle
            // cancels it when the activity stops.
            activity.accessibilityViewModel.accessibilityState.collect { isEnabled ->
                val emitter = AccessibilityStateEmitter(activity)
                emitter.emit(isEnabled)
            }
        }
    }

    /**
     * collectLatest drops work for an older PagingData as soon as a newer one arrives. Each value
     * goes to the adapter tied to the activity lifecycle, and nothing happens while itemsAdapter
     * is null.
     */
    private class PagingFlowCollector(
        private val flow: Flow<PagingData<MarketplaceItem>>,
        private val activity: MarketplaceActivity
    ) {
        suspend fun collect() {
            flow.collectLatest { pagingData ->
                activity.itemsAdapter?.submitData(activity.lifecycle, pagingData)
            }
        }
    }

    private class UiStateCollector(private val activity: MarketplaceActivity) {
        suspend fun collect() {
            activity.searchViewModel.uiState.collect { uiState ->
                val emitter = UiStateEmitter(activity)
                emitter.emit(uiState)
            }
        }

        /**
         * Applies one SearchUiState to the menu, counters, empty state, facet chips and the
         * adapters.
         */
        private class UiStateEmitter(private val activity: MarketplaceActivity) {
            suspend fun emit(uiState: SearchViewModel.SearchUiState) {
                // Adds the menu once per activity. menuAdded and the null optionsMenu guard
                // against repeats. The count check is against 0 only, so a count of 5 or a null
                // count passes and a count of 0 does not.
                if (!activity.menuAdded && !activity.accessibilityEnabled
                    && uiState.totalMarketplaceSuggestionsCount != 0 && activity.optionsMenu == null
                ) {
                    activity.menuAdded = true
                    // With RESUMED as the state, the menu is shown only while the activity is
                    // resumed and is removed with the lifecycle.
                    activity.addMenuProvider(
                        activity.menuProvider,
                        activity,
                        Lifecycle.State.RESUMED,
                    )
                }

                // Does nothing until onCreateMenu has run, because optionsMenu is null before
                // that.
                val item = activity.optionsMenu?.findItem(R.id.action_suggest_purchase_filter)
                item?.isVisible = uiState.marketplaceSuggestions.isNotEmpty()
                activity.updateResultsCount(uiState.totalMarketplaceSuggestionsCount)
                // A null count leaves the empty-results layout as it was, 0 shows it, and any
                // other value hides it.
                if (uiState.totalMarketplaceSuggestionsCount != null) {
                    activity.binding.emptyResultsLayout.root.visibleIf(
                        uiState.totalMarketplaceSuggestionsCount == 0
                    )
                }
                activity.binding.searchFacetList.visibleIf(
                    uiState.showFacets && uiState.totalMarketplaceSuggestionsCount != 0 &&
                        (uiState.searchCriteria.facets?.values?.isNotEmpty() == true
                            || uiState.searchCriteria.query != null)
                )
                // When the criteria hold a facet map or a query, the list is rebuilt and shown.
                // The query goes first, so it becomes the first chip ahead of the facet values.
                if (uiState.searchCriteria.facets != null || uiState.searchCriteria.query != null) {
                    val facets = mutableListOf<SearchParam>()
                    if (uiState.searchCriteria.query != null) {
                        // The cast requires the query object to be a SearchParam, or it throws.
                        facets.add(uiState.searchCriteria.query as SearchParam)
                    }
                    uiState.searchCriteria.facets?.values?.let { facets.addAll(it) }
                    activity.facetsAdapter?.setItems(facets)
                    activity.binding.searchFacetList.visibleIf(true)
                }
                activity.itemsAdapter?.updateSuggestions(uiState.suggestionItems, uiState.searchSuggestions)
                // The counter is shown only when searchTotalResults is non-null, and its text
                // becomes that number as a string.
                activity.suggestCountView.visibleIf(uiState.searchTotalResults != null)
                activity.binding.suggestCountValue.text =
                    uiState.searchTotalResults?.toString()?.ifEmpty { "0" }
                // suggestionsAdapter is non-null only while the suggestion popup is open, so an
                // open popup is refreshed live and a closed one is skipped.
                activity.suggestionsAdapter?.updateItems(uiState.suggestionItems)
            }
        }
    }

    /**
     * Reads itemsAdapter once at start. If it were null, collect would return at once and nothing
     * would be watched until the next STARTED.
     */
    private class LoadStatusCollector(private val activity: MarketplaceActivity) {
        suspend fun collect() {
            val loadStateFlow = activity.itemsAdapter?.loadStateFlow
            loadStateFlow?.collectLatest { loadStates ->
                val emitter = LoadStatusEmitter(activity)
                emitter.emit(loadStates)
            }
        }

        private class LoadStatusEmitter(private val activity: MarketplaceActivity) {
            suspend fun emit(loadStates: CombinedLoadStates) {
                // isLoading is true when either state read through b() or a() is a w_2.b_2
                // instance. The view model and loadingView both receive that same flag.
                val isLoading = loadStates.b() is w_2.b_2
                        || loadStates.a() is w_2.b_2
                activity.searchViewModel.onResultListLoadStatusChanged(isLoading)
                activity.binding.loadingView.visibleIf(isLoading)
            }
        }

    }

    /**
     * Swaps the clear and voice buttons as text changes. With text, clear shows and voice hides.
     * Empty text gives the reverse, and a null input hides both.
     */
    class SearchTextWatcher(private val binding: ActivityMarketplaceBinding) : TextWatcher {
        override fun beforeTextChanged(
            input: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            input: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            val hasText = input != null && input.isNotEmpty()
            binding.cleanSearchTextButton.visibleIf(hasText)
            binding.voiceSearchButton.visibleIf(input != null && input.isEmpty())
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Only ACTION_DOWN with ENTER runs a search, so one press searches once, and returning true
     * consumes that event. Every other key returns false and passes through.
     */
    private fun onSearchKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val action = event.action
        return if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            val query = binding.searchEditText.text.toString()
            searchViewModel.onSearchByTextMarketplace(query)
            hideKeyboard()
            true
        } else {
            false
        }
    }

    /**
     * Raises the search card while the list is scrolled. It casts to LinearLayoutManager, which
     * fits because the listener is only added on devices that are not large tablets.
     */
    private class ElevationScrollListener(private val activity: MarketplaceActivity):
        RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            // A position above 0 means the first row has scrolled away, giving elevation 4.
            // Position 0, or -1 when no row is fully visible, gives 0.
            if (firstVisiblePosition > 0) {
                activity.binding.searchCardView.cardElevation = 4f
            } else {
                activity.binding.searchCardView.cardElevation = 0f
            }
        }
    }

    // Some layouts have no count container; the count value is used instead
    private val suggestCountView: View
        get() = binding.suggestCountContainer ?: binding.suggestCountValue

    /**
     * Held so that onSuggestItemDetailClosed can reach the shown detail fragment and clear it.
     */
    private var suggestionsFragment: SuggestItemDetailFragment? = null
    /**
     * Set by showFilters and cleared when the filter list closes; null means the filters were
     * shown through the fragment container instead.
     */
    private var filtersFragment: SearchResultsFiltersDialog? = null
    private lateinit var binding: ActivityMarketplaceBinding
    private var itemsAdapter: MarketplaceAdapter? = null
    private var facetsAdapter: FacetsAdapter? = null
    private var suggestionsAdapter: SuggestionsAdapter? = null
    /**
     * Stays null until MenuProviderImpl.onCreateMenu runs.
     */
    private var optionsMenu: Menu? = null
    /**
     * Guards addMenuProvider so it is called at most once.
     */
    private var menuAdded = false
    private var accessibilityEnabled = false
    /**
     * The last paging collection job, cancelled when a newer paging flow arrives.
     */
    private var pagingJob: Job? = null

    private val searchViewModel: SearchViewModel by viewModel()
    private val accessibilityViewModel: AccessibilityViewModel by viewModel()
    /**
     * Stays 1 on phones, where no grid is computed, and is passed to
     * onSearchResultViewReadyToSearch.
     */
    private var spanCount = 1
    private val analytics: AnalyticsTracker by inject()
    private val menuProvider: MenuProviderImpl = MenuProviderImpl()

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val speechLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { speechResult ->
            onSpeechResult(speechResult)
        }

    /**
     * Only RESULT_OK searches, using the first recognized phrase; one result is requested in
     * startSpeechRecognition.
     */
    private fun onSpeechResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val spokenText =
                result.data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!![0]
            searchViewModel.onSearchByTextMarketplace(spokenText)
        }
    }

    /**
     * The voice button does not start recognition here. It asks the view model, which posts
     * showSpeechRecognitionDialog with a language that observeViewModel passes to
     * startSpeechRecognition. Clearing the text fires the watcher, which shows the voice button
     * again.
     */
    private fun initSearchField(): TextWatcher {
        with(binding) {
            voiceSearchButton.onClick {
                searchViewModel.onSpeechToTextSelected()
            }
            cleanSearchTextButton.onClick {
                searchEditText.text?.clear()
            }
            searchEditText.setOnKeyListener { view, keyCode, event ->
                onSearchKey(view, keyCode, event)
            }
            val searchTextWatcher = SearchTextWatcher(this)
            searchEditText.addTextChangedListener(searchTextWatcher)
            return searchTextWatcher
        }
    }

    /**
     * Asks for free-form recognition in the given language with at most one result.
     */
    private fun startSpeechRecognition(language: String) {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.example.readerapp")
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            }
            speechLauncher.launch(intent)
        } catch (ex: ActivityNotFoundException) {
            // When no activity can handle recognition, a view intent for a store page is opened
            // instead.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")
                )
            )
        }
    }

    /**
     * Only one paging flow feeds the adapter at a time. The new job is launched first, then the
     * previous one is cancelled and replaced.
     */
    private fun observePagingFlow(flow: Flow<PagingData<MarketplaceItem>>) =
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val collector = PagingFlowCollector(flow, this@MarketplaceActivity)
                collector.collect()
            }
        }.also { job ->
            pagingJob?.cancel()
            pagingJob = job
        }

    /**
     * Each flow gets its own coroutine that restarts collection on every STARTED and stops on
     * STOP. The LiveData observers below are bound to this activity's lifecycle.
     */
    private fun observeViewModel() {
        // Accessibility state
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val collector = AccessibilityStateCollector(this@MarketplaceActivity)
                collector.collect()
            }
        }

        // UI state
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val collector = UiStateCollector(this@MarketplaceActivity)
                collector.collect()
            }
        }

        // Load status of the results list
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val collector = LoadStatusCollector(this@MarketplaceActivity)
                collector.collect()
            }
        }
        
        // Paging flow availability
        searchViewModel.onPagingFlowAvailable.observe(this, Observer { flow ->
            observePagingFlow(flow!!)
        })
        
        // Speech recognition
        searchViewModel.showSpeechRecognitionDialog.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let { language ->
                startSpeechRecognition(language)
            }
        })
        
        // Filter list closed
        searchViewModel.onFilterListClosed.observe(this, Observer {
            // If a dialog is held, V2 is called on it and the reference is cleared. Otherwise, the
            // fragment added under the SearchResultsFiltersFragment tag goes through the q/t/j
            // chain when its Y0() is true, and the filter container is hidden.
            it?.getContentIfNotHandled()?.let {
                filtersFragment?.let {
                    it.V2()
                    filtersFragment = null
                } ?: run {
                    supportFragmentManager.findFragmentByTag(SearchResultsFiltersFragment::class.java.name)?.let {
                        if (it.Y0()) {
                            supportFragmentManager.q().t(it).j()
                            binding.filtersContainerPhone.gone()
                        }
                    }
                }
            }
        })
        
        // Suggestion detail closed
        searchViewModel.onSuggestItemDetailClosed.observe(this, Observer {
            // Calls V2 on the held detail fragment, if any, and drops the reference.
            it?.getContentIfNotHandled()?.let {
                suggestionsFragment?.V2()
                suggestionsFragment = null
            }
        })
        
        // Suggestion counter clicked
        searchViewModel.onMarketplaceSuggestionCounterClicked.observe(this, Observer {
            // An empty list opens nothing, and showSuggestionPopup repeats that check.
            it?.getContentIfNotHandled()?.let { suggestions ->
                if (suggestions.isNotEmpty()) {
                    showSuggestionPopup(suggestions)
                }
            }
        })
    }

    /**
     * The exit transition follows super.finish so the screen slides out downward, matching
     * slide_in_down in onCreate.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.slide_out_down)
    }

    /**
     * Result code 100 is set before onSuggestButtonClicked, which on devices other than large
     * tablets finishes the activity so the caller gets it.
     */
    private fun onSuggestClicked(v: View) {
        setResult(100)
        onSuggestButtonClicked()
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * The order matters here. The binding and adapters must exist before observeViewModel, because
     * the emitters dereference them as soon as states arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMarketplaceBinding.inflate(layoutInflater)

        // On recreation the detail fragment is found again by its class-name tag, so a later close
        // event can still reach it.
        savedInstanceState?.let {
            if (suggestionsFragment == null) {
                suggestionsFragment = supportFragmentManager.findFragmentByTag(
                    SuggestItemDetailFragment::class.java.name
                ) as? SuggestItemDetailFragment
            }
        }
        // Only devices that are not large tablets get the toolbar, title, close button and status
        // bar colour; large tablets are resized as a dialog in onStart.
        overridePendingTransition(R.anim.slide_in_down, R.anim.stay)
        setContentView(binding.root)
        if (!DeviceUtils.isLargeTablet()) {
            setSupportActionBar(binding.toolbar)
            setToolbarTitle(getString(R.string.SUGGESTIONS_ADD_SUGGESTION), false)
            showHomeButton()
            supportActionBar!!.A(R.string.STRING_CLOSE_BUTTON)
            setStatusBarColor(ResourcesCompat.getColor(resources, R.color.color_106, null))
        }

        itemsAdapter = MarketplaceAdapter(
            onItemClicked = {
                searchViewModel.onMarketplaceItemClicked(it)
                showSuggestionsDialog()
            },
            onSuggestButtonClicked = {
                searchViewModel.onMarketplaceActionButtonClicked(it)
            })
        // View widths are known only after layout, so the span count is computed here. The
        // listener removes itself, so it runs once, and then it starts the first search.
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (DeviceUtils.isLargeTablet()) {
                    val realSpanCount = binding.searchResultsList.calculateGridSpans()
                    itemsAdapter?.setItemWidth(realSpanCount.itemWidth)
                    spanCount = realSpanCount.spanCount
                    binding.searchResultsList.layoutManager =
                        GridLayoutManager(this@MarketplaceActivity, realSpanCount.spanCount)
                    // Large tablets also show the filters fragment inline, under the same
                    // class-name tag that the filter-closed observer looks up.
                    supportFragmentManager.q()
                        .v(R.id.filters_container_phone,
                            SearchResultsFiltersFragment.newInstance(
                                true,
                                false
                            ),
                            SearchResultsFiltersFragment::class.java.name
                        ).j()

                    binding.filtersContainerPhone.visible()
                }else if(DeviceUtils.isTablet()) {
                    val spansGrid = binding.searchResultsList.calculateGridSpans()
                    itemsAdapter?.setItemWidth(spansGrid.itemWidth)
                    spanCount = spansGrid.spanCount
                    binding.searchResultsList.layoutManager =
                        GridLayoutManager(this@MarketplaceActivity, spansGrid.spanCount)
                } else {
                    // Phones use a single-column list with dividers and keep spanCount at 1.
                    binding.searchResultsList.layoutManager = LinearLayoutManager(this@MarketplaceActivity)
                    binding.searchResultsList.addDivider(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.line_divider_marketplace,
                            null
                        )
                    )
                }
                binding.root.viewTreeObserver.removeGlobalOnLayoutListener(this)
                if (!DeviceUtils.isLargeTablet()) {
                    binding.searchResultsList.o(ElevationScrollListener(this@MarketplaceActivity))
                }
                searchViewModel.onSearchResultViewReadyToSearch(spanCount)
            }
        })
        initSearchField()
        // A removed chip leaves the adapter at once and is then reported to the view model. The
        // lambda reads the field, which is already set when a chip is tapped.
        facetsAdapter = FacetsAdapter(true) { param ->
            facetsAdapter?.removeItem(param)
            searchViewModel.onFacetRemoved(param)
        }
        val layoutManager = FlexboxLayoutManager(this).apply {
            c0(0)
            e0(0)
        }
        val decoration = FlexboxItemDecoration(this)
        decoration.setOrientation(3)
        decoration.setDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.facets_list_separator,
                null
            )
        )
        binding.searchFacetList.k(decoration)
        binding.searchFacetList.layoutManager = layoutManager
        binding.searchFacetList.adapter = facetsAdapter
        binding.searchResultsList.adapter = itemsAdapter
        // Tapping the counter sets the result and either finishes the activity or notifies the
        // view model.
        suggestCountView.onClick(::onSuggestClicked)
        binding.closeButton?.onClick(::onBackClicked)

        // Called before the observers are attached.
        searchViewModel.onMarketplaceCreated()
        observeViewModel()
    }

    /**
     * The popup is 360dp wide and focusable. Its adapter lives in suggestionsAdapter only while
     * the popup is shown, so UiStateEmitter can refresh it.
     */
    private fun showSuggestionPopup(suggestions: List<SuggestionItem>) {
        if (suggestions.isEmpty()) return

        val popupView = PopupSuggestionsBinding.inflate(LayoutInflater.from(binding.root.context)).apply {
            val decoration = vb.a_2(this@MarketplaceActivity, RecyclerView.VERTICAL).apply {
                g(this@MarketplaceActivity, R.color.color_118)
                h(DeviceUtils.dpToPx(1))
                i(false)
            }
            suggestionsList.k(decoration)
        }

        val popupWindow = PopupWindow(
            popupView.root,
            DeviceUtils.dpToPx(360),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        // Initialize the suggestions adapter
        suggestionsAdapter = SuggestionsAdapter(
            suggestions,
            { suggestion ->
                searchViewModel.deleteSuggestionItem(suggestion)
            },
            {
                // The second callback closes the popup.
                popupWindow.dismiss()
            },
        )

        popupView.suggestionsList.setAdapter(suggestionsAdapter)

        // Clearing the adapter on dismiss stops UiStateEmitter from updating a list that is no
        // longer on screen.
        popupWindow.setOnDismissListener {
            suggestionsAdapter = null
        }

        val location = IntArray(2)
        suggestCountView.getLocationInWindow(location)

        popupWindow.elevation = 16f

        // The popup sits 180dp left of the counter and 4dp below its bottom. For example, with the
        // counter at x=800px and 2 pixels per dp, the popup starts at x=800−360=440px.
        popupWindow.showAtLocation(
            binding.suggestCountContainer,
            Gravity.NO_GRAVITY,
            location[0] - DeviceUtils.dpToPx(180),
            location[1] + suggestCountView.height + 4.dp
        )
    }

    override fun onStart() {
        super.onStart()
        if (DeviceUtils.isLargeTablet()) {
            // Show the activity as a centred dialog with a 24dp margin on each side
            val params = window.attributes
            // For example, a 1600×2560px screen at 2 pixels per dp loses 96px from each dimension,
            // giving a 1504×2464px window.
            params.width = resources.displayMetrics.widthPixels - (DeviceUtils.dpToPx(24) * 2)
            params.height = resources.displayMetrics.heightPixels - (DeviceUtils.dpToPx(24) * 2)
            params.gravity = Gravity.CENTER
            window.attributes = params
        }
    }

    /**
     * Tracks the tap, then closes the screen on devices other than large tablets, or hands the tap
     * to the view model on large tablets.
     */
    private fun onSuggestButtonClicked() {
        analytics.trackEvent("EVENT_OPL_SUGGESTIONS_BUTTON")
        if (!DeviceUtils.isLargeTablet()) {
            finish()
        } else {
            searchViewModel.onSuggestCountContainerClicked()
        }
    }

    private fun showFilters() {
        analytics.trackEvent("EVENT_OPL_FILTERS_BAR")
        // A new dialog is created on each call, and the reference is kept so that
        // onFilterListClosed can close it.
        filtersFragment = SearchResultsFiltersDialog.newInstance(true)
        filtersFragment?.j3(
            supportFragmentManager,
            SearchResultsFiltersDialog::class.java.name
        )
    }

    /**
     * A null count hides the label. Otherwise the count selects the plural form and also fills its
     * placeholder, so 1 takes the singular form and 12 the plural.
     */
    private fun updateResultsCount(resultsCount: Int?) {
        binding.apply {
            if (resultsCount == null) {
                totalItemsTextView.gone()
            } else {
                totalItemsTextView.text =
                    this@MarketplaceActivity.resources.getQuantityString(
                        R.plurals.STRING_SEARCH_RESULT_PLURAL,
                        resultsCount,
                        resultsCount
                    )
                totalItemsTextView.visible()
            }
        }
    }

    /**
     * The new fragment replaces the held reference, and the detail-closed observer later closes
     * the fragment held at that time.
     */
    private fun showSuggestionsDialog() {
        suggestionsFragment = SuggestItemDetailFragment.newInstance()
        suggestionsFragment?.apply {
            j3(this@MarketplaceActivity.supportFragmentManager, SuggestItemDetailFragment::class.java.name)
        }
    }
}
