/*
 * Runs the search screen's state. It keeps one SearchUiState flow plus one-shot LiveData events,
 * and turns user actions into a SearchCriteria stored in that state. Some handlers run getSearch
 * on the new criteria at once. Others only emit onFirstSearchFinished and leave the search to a
 * later getSearch call, such as onSearchResultViewReadyToSearch, which also supplies the column
 * count that sets the page size. Results come from a Pager whose source writes totals and facets
 * back into the state. Filters, history, suggestions and marketplace purchase suggestions are
 * collected from use-case flows in viewModelScope, with failures sent to notifyNetworkError.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import analytics.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.paging.insertHeaderItem
import configuration.ConfigurationRepository
import configuration.GetIsUnlimited
import entities.PurchaseSuggestion
import entities.SearchHistory
import events.Event
import history.DeleteAllSearchHistory
import history.DeleteSearchHistoryEntry
import history.GetSearchHistory
import history.UpdateSearchHistory
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import language.GetCurrentLanguageCode
import mappers.toSearchFilterUI
import models.SearchSortUi
import models.SearchTypeUi
import models.searchSortToOption
import models.searchTypeToOption
import models.toFacets
import models.toHomeFilterQuery
import models.toTextQuery
import network.NetworkUtils
import velvitro.reader_kotlin.ui.commons.models.Option
import velvitro.reader_kotlin.ui.search.domain.FirstLevelUI
import velvitro.reader_kotlin.ui.search.domain.HomeFilterUI
import velvitro.reader_kotlin.ui.search.domain.NextLevelUI
import velvitro.reader_kotlin.ui.search.domain.SearchCriteriaParcel
import velvitro.reader_kotlin.ui.search.domain.SearchFilterUI
import velvitro.reader_kotlin.ui.search.domain.SearchFilterValueUI
import params.Facet
import params.Facets
import params.HomeFilterQuery
import params.Query
import params.SearchParam
import params.TextQuery
import search.SearchCriteria
import search.SearchFacet
import search.SearchOrder
import search.SearchRecord
import search.SearchSuggest
import settings.LibraryType
import suggestions.AddPurchaseSuggestion
import suggestions.DeletePurchaseSuggestion
import suggestions.GetPurchasesSuggestions
import usecases.GetAllFilterValues
import usecases.GetFacetNames
import usecases.GetFilterLimit
import usecases.GetFilters
import usecases.GetSearch
import usecases.GetSearchSuggestions
import usecases.IsSuggestionsPurchaseEnabled

class SearchViewModel(
    private val appAnalytics: Analytics,
    private val getConfiguration: ConfigurationRepository,
    private val getFilters: GetFilters,
    private val getSearch: GetSearch,
    private val getCurrentLanguageCode: GetCurrentLanguageCode,
    private val getFacetNames: GetFacetNames,
    private val getAllFilterValues: GetAllFilterValues,
    private val getSearchHistory: GetSearchHistory,
    private val deleteSearchHistoryEntry: DeleteSearchHistoryEntry,
    private val deleteAllSearchHistory: DeleteAllSearchHistory,
    private val updateSearchHistory: UpdateSearchHistory,
    private val getSearchSuggestions: GetSearchSuggestions,
    private val getFilterLimit: GetFilterLimit,
    private val isSuggestionsPurchaseEnabled: IsSuggestionsPurchaseEnabled,
    private val getPurchasesSuggestions: GetPurchasesSuggestions,
    private val getIsUnlimited: GetIsUnlimited,
    private val deletePurchaseSuggestion: DeletePurchaseSuggestion,
    private val addPurchaseSuggestion: AddPurchaseSuggestion,
    private val networkUtils: NetworkUtils,
) : ViewModel() {

    companion object {
        /**
         * Typed text shorter than this clears the suggestion list instead of requesting
         * suggestions: "ab" clears, "abc" triggers a request.
         */
        private const val SEARCH_SUGGEST_TEXT_MIN_LENGTH = 3
    }

    /**
     * Immutable snapshot of everything the screen renders; every change goes through
     * _uiState.update with copy, so readers always see a whole, consistent state.
     */
    data class SearchUiState(
        val isLoading: Boolean = false,
        val showConnectionError: Boolean = false,
        val showFilterLayout: Boolean = false,
        val selectedSearchTypeUi: SearchTypeUi = SearchTypeUi.ALL,
        val filterList: Pair<HomeFilterUI?, List<SearchFilterUI>> = Pair(
            first = null,
            second = listOf()
        ),
        val searchCriteria: SearchCriteria = SearchCriteria(),
        val experiencesEnabled: Boolean = false,
        val experiencesText: String = "",
        val searchTotalResults: Int? = null,
        val activeSearchFilterListAvailable: List<SearchFilterUI> = listOf(),
        val currentFiltersApplied: Facets? = null,
        val searchHistoryList: List<SearchHistory> = emptyList(),
        val searchSuggestions: List<SearchSuggest> = emptyList(),
        val forcedTitle: String? = null,
        val showSearchSortByAction: Boolean = true,
        val showFacets: Boolean = true,
        val searchQueryShown: Boolean = false,
        val totalMarketplaceSuggestionsCount: Int? = null,
        val marketplaceSuggestions: List<PurchaseSuggestion> = emptyList(),
        val canOrderMoreCopies: Boolean = false,
        val marketplaceItemClicked: SearchRecord? = null,
    )
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState = _uiState.asStateFlow()

    private val _showSearchTypeDialog = MutableLiveData<Event<ArrayList<Option>>>()
    val showSearchTypeDialog: LiveData<Event<ArrayList<Option>>> = _showSearchTypeDialog

    private val _showSearchSortDialog = MutableLiveData<Event<ArrayList<Option>>>()
    val showSearchSortDialog: LiveData<Event<ArrayList<Option>>> = _showSearchSortDialog

    private val _showSpeechRecognitionDialog = MutableLiveData<Event<String>>()
    val showSpeechRecognitionDialog: LiveData<Event<String>> = _showSpeechRecognitionDialog

    private val _onFirstSearchFinished = MutableLiveData<Event<Boolean>>()
    val onFirstSearchFinished: LiveData<Event<Boolean>> = _onFirstSearchFinished

    /**
     * Set from the isSuggestionsPurchaseEnabled flow and cleared on dismiss; the paging map reads
     * it on each emission to decide whether to add the header item.
     */
    private var showPurchaseBanner = false

    /**
     * Starts as Event(false) so the combine in getSearch has a value from this source and emits
     * right away; setting Event(true) filters the empty header item out of the current paging
     * data.
     */
    private val removeEmptyItem = MutableLiveData(Event(data = false))

    /**
     * Each getSearch call posts a fresh flow here, so observers must switch to the newest flow
     * rather than keep collecting an old one.
     */
    private val _onPagingFlowAvailable = MutableLiveData<Flow<PagingData<SearchRecord>>>()
    val onPagingFlowAvailable: LiveData<Flow<PagingData<SearchRecord>>> = _onPagingFlowAvailable

    private val _onFilterListClosed = MutableLiveData<Event<Boolean>>()
    val onFilterListClosed: LiveData<Event<Boolean>> = _onFilterListClosed

    private val _onSuggestItemDetailClosed = MutableLiveData<Event<Boolean>>()
    val onSuggestItemDetailClosed: LiveData<Event<Boolean>> = _onSuggestItemDetailClosed

    private val _onAddSuggestParams = MutableLiveData<Event<Boolean>>()
    val onAddSuggestParams: LiveData<Event<Boolean>> = _onAddSuggestParams

    private val _onShowAllFilterValues = MutableLiveData<Event<SearchFilterUI>>()
    val onShowAllFilterValues: LiveData<Event<SearchFilterUI>> = _onShowAllFilterValues

    private val _onSearchQueryClosed = MutableLiveData<Event<Boolean>>()
    val onSearchQueryClosed: LiveData<Event<Boolean>> = _onSearchQueryClosed

    private val _onNavigateToSearchSuggest = MutableLiveData<Event<SearchSuggest>>()
    val onNavigateToSearchSuggest: LiveData<Event<SearchSuggest>> = _onNavigateToSearchSuggest

    private val _onErrorMessage = MutableLiveData<Event<String>>()
    val onErrorMessage: LiveData<Event<String>> = _onErrorMessage

    private val _onMarketplaceSuggestionCounterClicked = MutableLiveData<Event<List<PurchaseSuggestion>>>()
    val onMarketplaceSuggestionCounterClicked: LiveData<Event<List<PurchaseSuggestion>>> = _onMarketplaceSuggestionCounterClicked

    /**
     * Created lazily on the first text change and dropped when the query view closes.
     */
    private var searchQueryState: MutableStateFlow<String>? = null

    private var filterToSearch: SearchFilterUI? = null

    /**
     * Grid columns reported by the results view; with the default of 3 the page size is 18.
     */
    private var columnsAvailable = 3

    /**
     * Members cannot order more copies when the configuration reports an unlimited plan, so the
     * flag is the inverse of getIsUnlimited.
     */
    init {
        _uiState.update {
            it.copy(
                canOrderMoreCopies = !getIsUnlimited()
            )
        }
    }

    /**
     * Holds the paging source made by the latest pager factory call; each invalidation of the
     * pager replaces it.
     */
    private var currentPagingSource: PagingSource<*, *>? = null

    /**
     * Empty textType and param mark a plain text entry, which onSearchHistoryItemSelected replays
     * as a text search rather than a suggestion.
     */
    private fun addItemToSearchHistory(
        query: String,
        textType: String = "",
        param: String = ""
    ) = viewModelScope.launch {
        updateSearchHistory(query, textType, param)
    }

    /**
     * The suggestion returned by the use case is appended to marketplaceSuggestions, which
     * onMarketplaceActionButtonClicked later checks by recordId to decide between adding and
     * cancelling.
     */
    private fun addSuggestion(purchaseSuggestion: SearchRecord) = viewModelScope.launch {
        addPurchaseSuggestion(purchaseSuggestion)
            .onStart { _uiState.update { it.copy(isLoading = true) } }
            .catch { notifyNetworkError(it) }
            .collect { suggestion ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        marketplaceSuggestions = it.marketplaceSuggestions + suggestion
                    )
                }
            }
    }

    // Plain text searches over all fields are always saved
    private fun checkSaveSearch(criteria: SearchCriteria, saveSearch: Boolean): SearchCriteria {
        // The forced save needs three things: no facets, a TextQuery, and a value that starts with
        // the ALL type key. Otherwise the caller's saveSearch flag can still force true, and
        // without it the criteria keep whatever saveSearch they already had.
        return if (criteria.facets == null && criteria.query is TextQuery && (criteria.query as? TextQuery)?.run {
                value?.run {
                    this.startsWith(SearchTypeUi.ALL.key)
                } ?: false
            } == true) {
                criteria.copy(saveSearch = true)
            } else {
                if (saveSearch) {
                    criteria.copy(saveSearch = true)
                } else {
                    criteria
                }
            }
    }

    /**
     * Deletes on the server first, then removes every local suggestion with that id only after the
     * use case emits. A failure leaves the list untouched and goes to notifyNetworkError.
     */
    private fun deleteSuggestionById(id: String) = viewModelScope.launch {
        deletePurchaseSuggestion(id)
            .onStart { _uiState.update { it.copy(isLoading = true) } }
            .catch { notifyNetworkError(it) }
            .collect {
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        marketplaceSuggestions = state.marketplaceSuggestions.filterNot { it.id == id }
                    )
                }
            }
    }

    /**
     * Search results carry record ids while suggestions have their own ids, so the record id is
     * mapped to the matching suggestion's id. first throws NoSuchElementException when no
     * suggestion has that recordId.
     */
    private fun deleteSuggestionFromSearchResult(purchaseSuggestion: SearchRecord) = viewModelScope.launch {
        deleteSuggestionById(
            _uiState.value.marketplaceSuggestions.first { it.recordId == purchaseSuggestion.id }.id
        )
    }

    /**
     * When the filter list arrives, the format filter's values are used to refresh the display
     * name and logo of any format facets already in the criteria, so chips show the loaded labels.
     */
    private fun getFilters() = viewModelScope.launch {
        getFilters.invoke()
            .onStart { _uiState.update { it.copy(isLoading = true) } }
            .catch { notifyNetworkError(it) }
            .collect { filters ->
                val formatFilter = filters.second.firstOrNull { it.key == getFacetNames.getFormatFacetName() }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        filterList = filters,
                        searchCriteria = it.searchCriteria.copy(facets = updateFormatFilters(formatFilter?.values))
                    )
                }
            }
    }

    /**
     * Collection keeps running for the ViewModel's lifetime, so later changes to the setting keep
     * updating showPurchaseBanner.
     */
    private fun getIsSuggestionsPurchaseEnabled() = viewModelScope.launch {
        isSuggestionsPurchaseEnabled().collect { enabled ->
            showPurchaseBanner = enabled
        }
    }

    // Page size grows with the number of grid columns, never below 18 items
    private fun getLimitPagination(): Int {
        // Two columns give 12, which is raised to 18; five columns give 30, which is kept.
        val limit = columnsAvailable * 6
        return if (limit < 18) 18 else limit
    }

    /**
     * Replaces the whole suggestion list and sets the total count to its size, for example 4
     * suggestions give a count of 4.
     */
    private fun getMarketplaceSuggestions() = viewModelScope.launch {
        getPurchasesSuggestions()
            .catch { notifyNetworkError(it) }
            .collect { suggestions ->
                _uiState.update {
                    it.copy(
                        marketplaceSuggestions = suggestions,
                        totalMarketplaceSuggestionsCount = suggestions.size
                    )
                }
            }
    }

    private fun getSearch(
        criteria: SearchCriteria,
        simulateFilterEnabled: Boolean = false
    ) = viewModelScope.launch {
        // Initial load and page size are the same value, and prefetchDistance 1 loads the next
        // page only when the last item is nearly reached. With 4 columns both sizes are 24.
        val searchFlow = Pager(
            config = PagingConfig(
                pageSize = getLimitPagination(),
                prefetchDistance = 1,
                enablePlaceholders = false,
                initialLoadSize = getLimitPagination(),
                maxSize = 100
            ),
            pagingSourceFactory = {
                SearchPagingSource(
                    getSearch = getSearch,
                    searchCriteria = checkSaveSearch(criteria, simulateFilterEnabled),
                    onResultsLoaded = { totalResults, facets ->
                        _uiState.update {
                            it.copy(
                                searchTotalResults = totalResults,
                                activeSearchFilterListAvailable = facets.mapNotNull { facet -> facet.toSearchFilterUI() },
                                currentFiltersApplied = updateCurrentFiltersApplied(facets)
                            )
                        }
                    },
                    onError = { notifyNetworkError(it) }
                ).also { currentPagingSource = it }
            }
        ).flow.map { pagingData ->
            if (criteria.isMarketplace == true && showPurchaseBanner) {
                pagingData.insertHeaderItem(item = SearchRecord.emptyItem())
            } else {
                pagingData
            }
        }.cachedIn(viewModelScope)
        // Combining with removeEmptyItem lets a dismiss remove the header from already loaded data
        // without starting a new search. peekContent reads the flag without consuming the event,
        // so every emission sees it.
        this@SearchViewModel._onPagingFlowAvailable.value = combine(
            searchFlow,
            this@SearchViewModel.removeEmptyItem.asFlow()
        ) { pagingData, removeEmptyEvent ->
            if (removeEmptyEvent.peekContent()) {
                pagingData.filter { !it.isEmptyItem() }
            } else {
                pagingData
            }
        }
    }

    /**
     * The history flow stays collected, so later inserts or deletes in storage refresh
     * searchHistoryList automatically.
     */
    private fun getSearchHistory() = viewModelScope.launch {
        getSearchHistory.invoke().collect { history ->
            _uiState.update { it.copy(searchHistoryList = history) }
        }
    }

    private fun getSearchSuggestions(textQuery: TextQuery) = viewModelScope.launch {
        getSearchSuggestions.invoke(textQuery)
            .catch { notifyNetworkError(it) }
            .collect { suggestions ->
                _uiState.update { it.copy(searchSuggestions = suggestions) }
            }
    }

    private fun getShowFilterLayout(): Boolean {
        // When no configuration is available the filter layout stays hidden; it is shown only for
        // the DEFAULT and LIBRARY library types, compared by their string form.
        val networkResult = getConfiguration()

        return networkResult?.let {
            it.libraryInfo.type == LibraryType.DEFAULT.toString() ||
                it.libraryInfo.type == LibraryType.LIBRARY.toString()
        } ?: false
    }

    private fun notifyNetworkError(throwable: Throwable) {
        // Loading stops in both cases; when online the error message is shown, and when offline the
        // connection error flag is set instead.
        if (networkUtils.isConnected()) {
            _uiState.update { it.copy(isLoading = false) }
            _onErrorMessage.value = Event(throwable.localizedMessage.orEmpty())
        } else {
            _uiState.update { it.copy(isLoading = false, showConnectionError = !networkUtils.isConnected()) }
        }
    }

    private fun onCleanSearchSuggestions() {
        _uiState.update { it.copy(searchSuggestions = emptyList()) }
    }

    private fun parseQueryParams(queryParams: String): MutableMap<String, String> {
        // Splits on "&" and then on "=". Trailing empty pieces are dropped, so "a=1&b=&c" yields
        // only a to 1, because b and c leave a single part. A pair like "x=1=2" has three parts
        // and is skipped too. Repeated keys keep the last value.
        val splits = queryParams.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val queryPairs: MutableMap<String, String> = HashMap()
        for (split in splits) {
            val queryPair = split.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            try {
                if (queryPair.size == 2)
                    // Both name and value are URL-decoded, so "q=a%20b" maps q to "a b" and a "+"
                    // becomes a space.
                    queryPairs[URLDecoder.decode(queryPair[0], "UTF-8")] =
                        URLDecoder.decode(queryPair[1], "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        return queryPairs
    }

    private fun updateCurrentFiltersApplied(
        facetsDataParcelList: List<SearchFacet>,
    ): Facets? {
        // Starts from the criteria facets, not from the results, so a single-choice facet the user
        // already set is never overridden by what the server reports.
        var filters = _uiState.value.searchCriteria.facets

        val formatFacetName = getFacetNames.getSingleChoiceFacetName()

        val isFormatAlreadyApplied = filters?.facets?.any {
            it.key == formatFacetName
        } ?: false
        // When the single-choice facet is already present the criteria facets are returned
        // unchanged.
        if (isFormatAlreadyApplied) return filters

        // Otherwise the result facet with the single-choice name is looked up. Its first value is
        // appended as the applied facet, so the chips show which choice the server used even
        // though the user picked none.
        val facet = facetsDataParcelList.firstOrNull {
            it.name == formatFacetName
        }

        val formatSearchFilterUI = facet?.let { it.toSearchFilterUI() }

        if (formatSearchFilterUI != null) {
            val facetData = Facet(
                key = formatSearchFilterUI.key,
                keyValue = formatSearchFilterUI.values.first().keyValue,
                value = formatSearchFilterUI.values.first().nameToShow
            )

            filters = if (filters == null) {
                Facets(listOf(facetData))
            } else if (filters.facets.any {
                    it.key == formatFacetName
                }) {
                filters
            } else {
                filters.copy(facets = filters.facets.plus(facetData))
            }
        }
        return filters
    }

    private fun updateFormatFilters(formatsFilterList: List<SearchFilterValueUI>?): Facets? {

        // Only facets under the format facet name are rebuilt. Others are copied as they are, and
        // format facets with no matching keyValue in the loaded values are kept unchanged.
        val filters = _uiState.value.searchCriteria.facets

        // With no loaded format values the current facets are returned as they are, which may be
        // null.
        formatsFilterList ?: return filters

        val formatFacetName = getFacetNames.getFormatFacetName()

        val updatedFacetList = mutableListOf<Facet>()

        filters?.facets?.forEach { filter ->
            if (filter.key == formatFacetName) {
                val formatFacet = formatsFilterList.firstOrNull { it.keyValue == filter.keyValue }
                if (formatFacet != null) {
                    updatedFacetList.add(
                        Facet(
                            key = filter.key,
                            keyValue = formatFacet.keyValue,
                            value = formatFacet.nameToShow,
                            logo = formatFacet.logo,
                            shouldAddLogo = formatFacet.shouldAddLogo
                        )
                    )
                } else {
                    updatedFacetList.add(filter)
                }
            } else {
                updatedFacetList.add(filter)
            }
        }
        // When the criteria had no facets but format values were given, the result is a Facets
        // with an empty list rather than null.
        return Facets(updatedFacetList)
    }

    fun deleteSuggestionItem(
        purchaseSuggestion: PurchaseSuggestion,
    ) {
        // The suggestion must be in the current state; first throws NoSuchElementException
        // otherwise.
        val cacheSuggestionItem =
            _uiState.value.marketplaceSuggestions.first { it.id == purchaseSuggestion.id }
        deleteSuggestionById(cacheSuggestionItem.id)
    }

    fun onAddSuggestClicked() {
        _onAddSuggestParams.value = Event(data = true)
    }

    fun onApplyFiltersClicked() {
        appAnalytics.trackEvent("EVENT_APPLY_FILTERS")
        onFilterListClosed()
    }

    fun onCatalogIdSearch(
        catalogId: String,
        text: String?
    ) {
        // Replaces the whole criteria with only a collection id, shows the given text as the title
        // and hides the sort action, then searches at once.
        val searchCriteria = SearchCriteria(collectionId = catalogId)
        _uiState.update {
            it.copy(
                searchCriteria = searchCriteria,
                forcedTitle = text,
                showSearchSortByAction = false
            )
        }
        getSearch(_uiState.value.searchCriteria)
    }

    /**
     * The list is cleared in the state only when the delete use case emits, so a flow that
     * completes without emitting leaves the shown history in place.
     */
    fun onClearSearchHistoryClicked() = viewModelScope.launch {
        deleteAllSearchHistory().collect {
            _uiState.update { state -> state.copy(searchHistoryList = emptyList()) }
        }
    }

    fun onDismissAddSuggestClicked() {
        // Clearing showPurchaseBanner stops the header on later searches, and the removeEmptyItem
        // event removes it from the list already shown.
        showPurchaseBanner = false
        removeEmptyItem.value = Event(true)
    }

    fun onFacetRemoved(searchParam: SearchParam) {
        appAnalytics.trackEvent("EVENT_REMOVE_FILTER_RESULTS")
        val facetsMutableList = _uiState.value.searchCriteria.facets?.facets?.toMutableList() ?: mutableListOf()
        // SearchParam equality decides the match; if the param is not among the facets nothing
        // changes and no search runs.
        if (facetsMutableList.remove(searchParam).not()) return
        // Removing the last facet sets facets to null rather than an empty Facets.
        val facets = facetsMutableList.takeIf { !it.isNullOrEmpty() }
        _uiState.update {
            it.copy(searchCriteria = it.searchCriteria.copy(facets = facets?.let { list -> Facets(list) }))
        }
        getSearch(_uiState.value.searchCriteria)
    }

    fun onFilterClicked(
        searchFilterUI: SearchFilterUI,
        searchFilterValue: SearchFilterValueUI,
        shouldFetchFacets: Boolean = false,
    ) {

        val searchParamToUse = Facet(
            key = searchFilterUI.key,
            keyValue = searchFilterValue.keyValue,
            value = searchFilterValue.nameToShow,
            logo = searchFilterValue.logo,
            shouldAddLogo = searchFilterValue.shouldAddLogo,
        )
        // Filter analytics are skipped entirely in marketplace mode, except for the add and remove
        // events tracked below.
        val isExperiencesEnabled = uiState.value.searchCriteria.isMarketplace ?: false
        if (isExperiencesEnabled.not()) {
            appAnalytics.trackEvent(
                when {
                    shouldFetchFacets -> "SEARCH_APPLY_FILTERS"
                    searchParamToUse.shouldAddLogo -> "EVENT_SEARCH_BY_FORMAT_FILTER"
                    else -> "EVENT_SEARCH_BY_FILTER"
                }
            )
        }

        val formatKey = getFacetNames.getSingleChoiceFacetName()

        // Toggles the clicked value. isAlreadySelected is checked before any removal, and a
        // single-choice key first drops every facet with that key. With format ebook selected,
        // clicking audio leaves only audio, and clicking ebook again leaves none, which can give
        // an empty Facets instead of null.
        var searchCriteria = if (uiState.value.searchCriteria.facets != null) {
            val facetsMutableList = uiState.value.searchCriteria.facets?.facets?.toMutableList() ?: mutableListOf()
            val isAlreadySelected = facetsMutableList.contains(searchParamToUse)
            if (searchParamToUse.key == formatKey) {
                facetsMutableList.removeAll {
                    it.key ==
                        formatKey
                }
            }

            if (isAlreadySelected) {
                appAnalytics.trackEvent(
                    if (uiState.value.searchCriteria.isMarketplace ?: false) {
                        "EVENT_OPL_REMOVE_FILTER"
                    } else {
                        "EVENT_REMOVE_FILTER_RESULTS"
                    }
                )
                facetsMutableList.remove(searchParamToUse)
            } else {
                if (uiState.value.searchCriteria.isMarketplace ?: false) {
                    appAnalytics.trackEvent("EVENT_OPL_ADD_FILTER")
                }
                facetsMutableList.add(searchParamToUse)
            }

            uiState.value.searchCriteria.copy(facets = Facets(facetsMutableList))
        } else {
            uiState.value.searchCriteria.copy(facets = Facets(listOf(searchParamToUse)))
        }
        // Quick filter clicks also switch the order to RECENT, while the full filter panel keeps
        // the current order.
        searchCriteria = if (!shouldFetchFacets) {
            searchCriteria.copy(order = SearchOrder.RECENT)
        } else {
            searchCriteria
        }

        _uiState.update {
            it.copy(
                searchCriteria = searchCriteria,
            )
        }

        // Only the panel path, with shouldFetchFacets, searches here; a quick filter click only
        // updates the criteria and emits the first-search event.
        _onFirstSearchFinished.value = Event(true)
        if (shouldFetchFacets) {
            getSearch(
                criteria = _uiState.value.searchCriteria
            )
        }
    }

    fun onFilterListClosed() {
        _onFilterListClosed.value = Event(true)
    }

    fun onFilterListScrolled(filterLabel: String) = viewModelScope.launch {
        val filters = _uiState.value.filterList.second.toMutableList()
        val savedFilter = filters.firstOrNull {
            it.key == filterLabel
        }
        // More values are fetched only when the filter shows exactly the configured limit, which
        // suggests the server truncated it. With a limit of 10, a filter with 10 values loads the
        // rest and one with 7 returns.
        if (savedFilter?.values
            ?.size?.let {
                it == getFilterLimit()
            } != true
        ) {
            return@launch
        }
        getAllFilterValues(
            filterId = filterLabel,
            searchCriteria = _uiState.value.searchCriteria
        )
            .onStart { _uiState.update { it.copy(isLoading = true) } }
            .catch { notifyNetworkError(it) }
            .collect { filterWithAllValues ->
                val index = filters.indexOfFirst { it.key == filterWithAllValues.key }
                if (index >= 0) {
                    filters[index] = filterWithAllValues
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        filterList = it.filterList.copy(second = filters)
                    )
                }
            }
    }

    fun onHomeFilterClicked(
        homeFilterUI: HomeFilterUI,
        firstLevelUI: FirstLevelUI?,
        nextLevelUI: NextLevelUI?
    ) {
        // At least one level is needed. First-level criteria win over next-level criteria, and the
        // criteria are replaced entirely, so facets and order are reset.
        if (firstLevelUI == null && nextLevelUI == null) return
        val homeFilter = HomeFilterQuery(homeFilterUI.name, firstLevelUI?.criteria ?: nextLevelUI?.criteria ?: listOf())
        _uiState.update {
            it.copy(
                searchCriteria = SearchCriteria(
                    query = homeFilter
                )
            )
        }

        _onFirstSearchFinished.value = Event(data = true)
    }

    fun onMarketplaceActionButtonClicked(searchRecord: SearchRecord) {
        // Membership is checked by record id, so the same button adds a suggestion on the first
        // tap and cancels it on the next.
        val alreadySelectedSuggestions = _uiState.value.marketplaceSuggestions.map { it.recordId }
        if (alreadySelectedSuggestions.contains(searchRecord.id).not()) {
            // The analytics event depends on canOrderMoreCopies, set in init from the unlimited
            // flag.
            appAnalytics.trackEvent(
                if (uiState.value.canOrderMoreCopies) {
                    "EVENT_SUGGEST_COPIES"
                } else {
                    "EVENT_SUGGEST_PURCHASE"
                }
            )
            addSuggestion(searchRecord)
        } else {
            appAnalytics.trackEvent("EVENT_CANCEL_SUGGESTION")
            deleteSuggestionFromSearchResult(searchRecord)
        }
    }

    fun onMarketplaceCreated() {
        // Marketplace mode starts from fresh criteria with only isMarketplace set, which later
        // marketplace text searches keep while replacing the query.
        _uiState.update {
            it.copy(
                searchCriteria = SearchCriteria(
                    isMarketplace = true
                )
            )
        }
        getMarketplaceSuggestions()
    }

    fun onMarketplaceItemClicked(searchRecord: SearchRecord) {
        _uiState.update { it.copy(marketplaceItemClicked = searchRecord) }
    }

    fun onRemoveFiltersClicked() {
        appAnalytics.trackEvent("EVENT_REMOVE_ALL_FILTERS")
        // Clears the criteria facets and both result-derived filter fields before searching, so
        // stale chips do not remain while the new results load.
        _uiState.update {
            it.copy(
                searchCriteria = it.searchCriteria.copy(facets = null),
                activeSearchFilterListAvailable = listOf(),
                currentFiltersApplied = null
            )
        }
        getSearch(
            criteria = _uiState.value.searchCriteria
        )
    }

    fun onResultListDestroyed() {
        // Setting null rather than a new Event keeps a re-attached observer from receiving the
        // previous first-search signal.
        _onFirstSearchFinished.value = null
        _uiState.update {
            it.copy(
                selectedSearchTypeUi = SearchTypeUi.ALL,
                searchCriteria = SearchCriteria(),
                searchTotalResults = null,
                activeSearchFilterListAvailable = listOf(),
                currentFiltersApplied = null,
                searchSuggestions = listOf(),
                forcedTitle = null,
                showSearchSortByAction = true,
                showFacets = true
            )
        }
    }

    fun onResultListLoadStatusChanged(
        loaded: Boolean
    ) {
        _uiState.update {
            // Stores the flag exactly as the caller passes it.
            it.copy(
                isLoading = loaded
            )
        }
    }

    fun onResume() {
        _uiState.update {
            // Refreshed on each resume so connectivity and configuration changes made while the
            // screen was away are picked up.
            it.copy(
                showConnectionError = !networkUtils.isConnected(),
                experiencesEnabled = getConfiguration()?.experiencesEnabled ?: false,
                experiencesText = getConfiguration()?.experiencesText.orEmpty()
            )
        }
    }

    fun onSearchAllCatalogClicked() {
        appAnalytics.trackEvent("EVENT_BROWSE_CATALOG")
        _uiState.update {
            it.copy(
                searchCriteria = SearchCriteria(
                    order = SearchOrder.RECENT
                )
            )
        }
        _onFirstSearchFinished.value = Event(true)
    }

    fun onSearchByAuthor(author: String) {
        // Double quotes are stripped from the name, so an author of "Ann" "Lee" becomes Ann Lee.
        val searchCriteria = SearchCriteria(
            query = TextQuery(
                type = SearchTypeUi.AUTHOR.key,
                query = author.replace("\"", "")
            )
        )
        _uiState.update {
            it.copy(
                searchCriteria = searchCriteria
            )
        }
        getSearch(
            criteria = _uiState.value.searchCriteria
        )
    }

    fun onSearchByGivenParams(searchCriteriaParcel: SearchCriteriaParcel?) {
        // A home parameter takes precedence over a text query parameter. A null parcel produces
        // empty criteria, which still runs a search.
        val textSearch = searchCriteriaParcel?.homeParam?.run {
            toHomeFilterQuery()
        } ?: searchCriteriaParcel?.textQueryParam?.run {
            toTextQuery()
        }

        _uiState.update {
            it.copy(
                searchCriteria = SearchCriteria(
                    facets = searchCriteriaParcel?.filters?.run {
                        toFacets()
                    },
                    query = textSearch,
                    collectionId = searchCriteriaParcel?.collectionId
                )
            )
        }
        getSearch(
            criteria = _uiState.value.searchCriteria
        )
    }

    fun onSearchByText(text: String) {
        // An empty query means browsing the whole catalogue with recent order rather than a text
        // search.
        if (text.isEmpty()) {
            onSearchAllCatalogClicked()
            return
        }

        addItemToSearchHistory(query = text)

        // saveSearch is carried over from the previous criteria, which lets
        // onSearchSuggestItemClicked set it just before calling this. Facets and order are reset.
        _uiState.update {
            it.copy(
                searchCriteria = SearchCriteria(
                    query = TextQuery(
                        type = _uiState.value.selectedSearchTypeUi.key,
                        query = text
                    ),
                    saveSearch = it.searchCriteria.saveSearch
                )
            )
        }

        _onFirstSearchFinished.value = Event(data = true)
    }

    fun onSearchByTextMarketplace(text: String) {
        appAnalytics.trackEvent("EVENT_OPL_SEARCH")
        // Unlike onSearchByText, only the query is replaced, so isMarketplace and facets stay in
        // place, and an empty text clears the query instead of browsing.
        if (text.isEmpty()) {
            _uiState.update {
                it.copy(
                    searchCriteria = it.searchCriteria.copy(query = null)
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    searchCriteria = it.searchCriteria.copy(
                        query = TextQuery(
                            type = _uiState.value.selectedSearchTypeUi.key,
                            query = text
                        )
                    )
                )
            }
        }
        getSearch(
            criteria = _uiState.value.searchCriteria
        )
    }

    fun onSearchDeeplinking(deeplinkingData: String) {
        val uri: MutableMap<String, String> = parseQueryParams(deeplinkingData)
        // Missing keys give null fields. parseBoolean turns an absent or unrecognised
        // excludeNonLeRecords into false, and SearchOrder.fromValue gets null when no order is
        // present.
        val searchCriteria = SearchCriteria(
            facets = uri["facets"]?.let { Facets.fromQueryParam(it) },
            query = uri["query"]?.let { Query.fromQueryParam(it) },
            execludeNonLERecords = java.lang.Boolean.parseBoolean(uri["excludeNonLeRecords"]),
            order = SearchOrder.fromValue(uri["order"]),
            collectionId = uri["collectionId"]
        )
        _uiState.update {
            it.copy(
                searchCriteria = searchCriteria,
                showFacets = false
            )
        }
        _onFirstSearchFinished.value = Event(true)
    }

    fun onSearchExperiencesClicked() {
        appAnalytics.trackEvent("EVENT_BROWSE_EXPERIENCES")
        _uiState.update {
            it.copy(
                searchCriteria = SearchCriteria(
                    execludeNonLERecords = true,
                    order = SearchOrder.RECENT
                )
            )
        }
        _onFirstSearchFinished.value = Event(data = true)
    }

    fun onSearchHistoryItemDeleted(searchHistory: SearchHistory) = viewModelScope.launch {
        // The list is read before the delete runs and the entry is removed from that snapshot once
        // the use case emits.
        val list = _uiState.value.searchHistoryList
        deleteSearchHistoryEntry(searchHistory).collect {
            _uiState.update { state -> state.copy(searchHistoryList = list - searchHistory) }
        }
    }

    fun onSearchHistoryItemSelected(searchHistory: SearchHistory) {
        // Entries without textType and param are replayed as plain text searches; the others are
        // turned into a SearchSuggest and passed on for navigation.
        if (searchHistory.textType.isEmpty() && searchHistory.param.isEmpty()) {
            onSearchByText(text = searchHistory.query)
        } else {
            val searchSuggest = SearchSuggest(
                searchHistory.query,
                "",
                searchHistory.param,
                "",
                searchHistory.textType
            )
            _onNavigateToSearchSuggest.value = Event(searchSuggest)
        }
    }

    fun onSearchQueryBackPressed() {
        _uiState.update { it.copy(searchQueryShown = false) }
        _onSearchQueryClosed.value = Event(true)
        onCleanSearchSuggestions()
        // Dropping the query state means the next text change starts a new state from its own
        // text.
        searchQueryState = null
    }

    fun onSearchQueryShown() {
        _uiState.update { it.copy(searchQueryShown = true) }
    }

    fun onSearchQueryTextChanged(text: String) = viewModelScope.launch {
        (searchQueryState ?: MutableStateFlow(text).also { searchQueryState = it }).value = text
        if (text.length >= SEARCH_SUGGEST_TEXT_MIN_LENGTH) {
            getSearchSuggestions(
                TextQuery(
                    type = _uiState.value.selectedSearchTypeUi.key,
                    query = text
                )
            )
        } else {
            onCleanSearchSuggestions()
        }
    }

    fun onSearchResultFiltersOpened() {
        appAnalytics.trackEvent("EVENT_SEARCH_RESULTS_FILTER")
    }

    fun onSearchResultViewCreated() {
        appAnalytics.trackEvent("DASHBOARD_MENU_SEARCH_RESULT")
    }

    /**
     * The column count is stored before searching because getSearch reads it for the page size.
     */
    fun onSearchResultViewReadyToSearch(columnsAvailable: Int) {
        this.columnsAvailable = columnsAvailable
        getSearch(
            criteria = _uiState.value.searchCriteria
        )
    }

    fun onSearchSortBySelected(searchSortUi: SearchSortUi) {
        with(searchSortUi) {
            val analyticsKey = when (this@with) {
                SearchSortUi.RELEVANCE -> "RESULTS_FILTERS_RELEVANCE"
                SearchSortUi.TITLE_ASC -> "RESULTS_FILTERS_TITLE_ASC"
                SearchSortUi.TITLE_DESC -> "RESULTS_FILTERS_TITLE_DESC"
                SearchSortUi.AUTHOR_ASC -> "RESULTS_FILTERS_AUTHOR_ASC"
                SearchSortUi.AUTHOR_DESC -> "RESULTS_FILTERS_AUTHOR_DESC"
                SearchSortUi.PUBLISH_DATA -> "RESULTS_FILTERS_PUBLICATION_DATE"
                SearchSortUi.RECENT -> "RESULTS_FILTERS_MOST_RECENT"
            }
            appAnalytics.trackEvent(analyticsKey)
            // The sort event is tracked even when the chosen order is already active, but then no
            // new search is started.
            if (this.order == _uiState.value.searchCriteria.order) return
            _uiState.update {
                it.copy(
                    searchCriteria = it.searchCriteria.copy(order = this.order)
                )
            }
            getSearch(
                criteria = _uiState.value.searchCriteria
            )
        }
    }

    fun onSearchSuggestItemClicked(searchSuggest: SearchSuggest) {
        if (searchSuggest.textType.isEmpty() && searchSuggest.param.isEmpty()) {
            // Only the part of the id before the first underscore is compared with each search
            // type's id; an id with no matching prefix falls back to ALL.
            val searchType = when (searchSuggest.id.split("_")[0]) {
                SearchTypeUi.AUTHOR.id -> SearchTypeUi.AUTHOR
                SearchTypeUi.TITLE.id -> SearchTypeUi.TITLE
                SearchTypeUi.PUBLISHER.id -> SearchTypeUi.PUBLISHER
                SearchTypeUi.SUBJECT.id -> SearchTypeUi.SUBJECT
                else -> SearchTypeUi.ALL
            }
            // saveSearch is set here because onSearchByText copies it into the new criteria; the
            // query is wrapped in quotes for an exact match.
            _uiState.update {
                it.copy(
                    selectedSearchTypeUi = searchType,
                    searchCriteria = it.searchCriteria.copy(saveSearch = true)
                )
            }
            onSearchByText(text = "\"${searchSuggest.query}\"")
        } else {
            // Suggestions with a text type or parameter are saved to history with those values, so
            // selecting that history entry later navigates the same way.
            addItemToSearchHistory(
                query = searchSuggest.query,
                textType = searchSuggest.textType,
                param = searchSuggest.param
            )
            _onNavigateToSearchSuggest.value = Event(searchSuggest)
        }
    }

    fun onSearchTypeSelected(searchTypeUi: SearchTypeUi) = with(searchTypeUi) {
        val analyticsKey = when (this@with) {
            SearchTypeUi.ALL -> "EVENT_SEARCH_BY_ALL"
            SearchTypeUi.AUTHOR -> "EVENT_SEARCH_BY_AUTHOR"
            SearchTypeUi.TITLE -> "EVENT_SEARCH_BY_TITLE"
            SearchTypeUi.PUBLISHER -> "EVENT_SEARCH_BY_PUBLISHER"
            SearchTypeUi.SUBJECT -> "EVENT_SEARCH_BY_TOPIC"
        }
        appAnalytics.trackEvent(analyticsKey)
        _uiState.update {
            // Only the selection changes; it takes effect on the next text search or suggestion
            // request, which read selectedSearchTypeUi.
            it.copy(selectedSearchTypeUi = searchTypeUi)
        }
    }

    fun onShowAllFilterValuesClicked(searchFilter: SearchFilterUI) = viewModelScope.launch {
        getAllFilterValues(
            filterId = searchFilter.key,
            searchCriteria = _uiState.value.searchCriteria
        )
            .onStart { _uiState.update { it.copy(isLoading = true) } }
            .catch { notifyNetworkError(it) }
            .collect { filter ->
                _uiState.update { it.copy(isLoading = false) }
                // The fetched filter is stored in filterToSearch as well as sent to the screen as
                // an event.
                filterToSearch = filter
                _onShowAllFilterValues.value = Event(filter)
            }
    }

    fun onShowSearchTypeOptionDialog() {
        appAnalytics.trackEvent("EVENT_SEARCH_FILTER_MENU")
        _showSearchTypeDialog.value = Event(data = arrayListOf<Option>().apply {
            // Options follow the enum order, with the index passed along; the currently selected
            // type is marked as preselected.
            SearchTypeUi.entries.forEachIndexed { index, searchTypeUi ->
                add(
                    searchTypeToOption(
                        searchTypeUi = searchTypeUi,
                        index = index,
                        preselectedSearchType = searchTypeUi == _uiState.value.selectedSearchTypeUi
                    )
                )
            }
        })
    }

    fun onShowSortByOptionDialog() {
        appAnalytics.trackEvent("EVENT_ORDER_RESULTS_BUTTON")
        _showSearchSortDialog.value = Event(data = arrayListOf<Option>().apply {
            // The sort option whose order equals the current criteria order is marked as
            // preselected.
            SearchSortUi.entries.forEachIndexed { index, searchSortUi ->
                add(
                    searchSortToOption(
                        searchSortUi = searchSortUi,
                        index = index,
                        preselectedOrderItem = searchSortUi.order == _uiState.value.searchCriteria.order
                    )
                )
            }
        })
    }

    fun onSpeechToTextSelected() {
        _showSpeechRecognitionDialog.value =
            Event(data = getCurrentLanguageCode())
    }

    fun onStart() {
        // Only the criteria are reset; results, filters and titles keep their values until
        // onResultListDestroyed clears them.
        _uiState.update {
            it.copy(
                searchCriteria = SearchCriteria()
            )
        }
    }

    fun onSuggestCountContainerClicked() {
        _onMarketplaceSuggestionCounterClicked.value = Event(_uiState.value.marketplaceSuggestions)
    }

    fun onSuggestDetailClosed() {
        _onSuggestItemDetailClosed.value = Event(true)
    }

    fun onViewCreated() {
        // Runs on each view creation: it computes the layout flag synchronously, then starts three
        // independent collections for filters, history and the purchase suggestion setting.
        _uiState.update {
            it.copy(
                showFilterLayout = getShowFilterLayout()
            )
        }
        getFilters()
        getSearchHistory()
        getIsSuggestionsPurchaseEnabled()
    }
}
