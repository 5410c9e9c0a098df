/*
 * Builds the catalogue search's server calls and turns the answers into screen models.
 * SearchCriteria.toQueryMap is the shared step: GetSearch and GetAllFilterValues both send it, so
 * a filter's values match the results they narrow. Each call goes through RetrofitDb's search
 * service and the mappers. Every use case except GetSearch is a cold flow that calls the server
 * once per collection, and GetFilterLimit.LIMIT is sent as the per-facet value count wherever
 * facets come back.
 */
package usecases

import app.prefs.HandlePreferences
import configuration.ConfigurationRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import language.GetCurrentLanguageCode
import mappers.toSearchFacet
import mappers.toSearchFilterUI
import mappers.toSearchRecord
import network.RetrofitDb
import search.SearchCriteria
import search.SearchPage
import search.SearchSuggest
import params.TextQuery
import velvitro.reader_kotlin.ui.search.domain.HomeFilterUI
import velvitro.reader_kotlin.ui.search.domain.SearchFilterUI

/** The names of the facets the search screen treats apart. */
class GetFacetNames {
    /**
     * Both this method and getSingleChoiceFacetName return FORMAT, so the format facet is both the
     * format filter and the single-choice one.
     */
    fun getFormatFacetName() = FORMAT

    /** The facet that takes one value at a time: the format. */
    fun getSingleChoiceFacetName() = FORMAT

    companion object {
        const val FORMAT = "format"
        const val AVAILABILITY = "availability"
    }
}

/** How many values of each facet the server sends at first; a facet holding exactly this many may have more. */
class GetFilterLimit {
    operator fun invoke() = LIMIT

    companion object {
        const val LIMIT = 10
    }
}

/** The search's query parameters: the facets, query, collection and flags of the criteria. */
fun SearchCriteria.toQueryMap(): Map<String, String> = buildMap {
    // A key is added only when its value is set, so unset criteria never reach the server as empty
    // parameters. A facet holder with no facets is left out too.
    facets?.takeIf { it.facets.isNotEmpty() }?.let { put("facets", it.toQueryParam()) }
    query?.value?.let { put("query", it) }
    collectionId?.let { put("collectionId", it) }
    if (execludeNonLERecords) put("excludeNonLeRecords", "true")
    // isMarketplace may be null, which counts as false.
    if (isMarketplace == true) put("marketplace", "true")
}

/**
 * The search screen's filters in the app's language (SearchService, through RetrofitDb). The
 * server's filters have no levels, so there is no home filter.
 */
class GetFilters(
    private val retrofitDb: RetrofitDb,
    private val getCurrentLanguageCode: GetCurrentLanguageCode,
) {
    operator fun invoke(): Flow<Pair<HomeFilterUI?, List<SearchFilterUI>>> = flow {
        val filters = retrofitDb.searchService().getSearchFilters(getCurrentLanguageCode(), GetFilterLimit.LIMIT)
        // Facets that the mapper turns into null are dropped, so the list can be shorter than the
        // server's.
        emit(Pair(null, filters.mapNotNull { it.toSearchFacet().toSearchFilterUI() }))
    }
}

/** Every value of one filter for the results of a search. */
class GetAllFilterValues(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    operator fun invoke(filterId: String, searchCriteria: SearchCriteria): Flow<SearchFilterUI> = flow {
        val facet = retrofitDb.searchService()
            .getAllFilters(filterId, preferences.patronId(), searchCriteria.toQueryMap()).toSearchFacet()
        // When the mapper gives null, an empty filter with the facet's own name and label is
        // emitted instead, so the screen always receives one.
        emit(facet.toSearchFilterUI() ?: SearchFilterUI(facet.name, facet.label, emptyList()))
    }
}

/** A page of a catalogue search, with the facets of the results. */
class GetSearch(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    /**
     * A plain suspend call, not a flow, so the caller picks the coroutine and gets the page
     * directly. The service takes limit before offset.
     */
    suspend operator fun invoke(criteria: SearchCriteria, offset: Int, limit: Int): SearchPage {
        val result = retrofitDb.searchService().getSearch(
            preferences.patronId(), limit, offset, criteria.order.value, GetFilterLimit.LIMIT,
            criteria.saveSearch, criteria.toQueryMap()
        )
        return SearchPage(result.total, result.records.map { it.toSearchRecord() }, result.facets.map { it.toSearchFacet() })
    }
}

/**
 * Suggestions for a text being typed, in its field. A suggestion's id starts with its type, which
 * is what the search screen reads the field from.
 */
class GetSearchSuggestions(private val retrofitDb: RetrofitDb) {
    operator fun invoke(textQuery: TextQuery): Flow<List<SearchSuggest>> = flow {
        emit(retrofitDb.searchService().getSearchSuggestions(textQuery.query, textQuery.type).map {
            // Example: type "author" with text "Poe" gives id "author_Poe"; param and textType are
            // left empty.
            SearchSuggest(query = it.text, id = "${it.type}_${it.text}", param = "", text = it.text, textType = "")
        })
    }
}

/** Whether the library takes purchase suggestions (its configuration). */
class IsSuggestionsPurchaseEnabled(private val configurationRepository: ConfigurationRepository) {
    /**
     * A missing configuration counts as disabled.
     */
    operator fun invoke(): Flow<Boolean> = flow { emit(configurationRepository()?.purchaseSuggestionsEnabled ?: false) }
}
