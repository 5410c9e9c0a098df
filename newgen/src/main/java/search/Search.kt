package search

import params.Facets
import params.Query

/** The order of search results, as the search call takes it. */
enum class SearchOrder(val value: String) {
    RELEVANCE("relevance"),
    TITLE_ASC("title_asc"),
    TITLE_DESC("title_desc"),
    AUTHOR_ASC("author_asc"),
    AUTHOR_DESC("author_desc"),
    PUBLISH_DATE("publication_date"),
    RECENT("recent");

    companion object {
        /** An unknown or missing value orders by relevance. */
        fun fromValue(value: String?): SearchOrder = entries.firstOrNull { it.value == value } ?: RELEVANCE
    }
}

/** What a catalogue search asks for. */
data class SearchCriteria(
    val facets: Facets? = null,
    val query: Query? = null,
    val order: SearchOrder = SearchOrder.RELEVANCE,
    val collectionId: String? = null,
    val execludeNonLERecords: Boolean = false,
    val isMarketplace: Boolean? = null,
    val saveSearch: Boolean = false,
)

/** A record in the search results; the empty item stands for the purchase-suggestion banner. */
data class SearchRecord(
    val id: String,
    val title: String = "",
    val author: String = "",
    val coverUrl: String = "",
    val format: String = "",
    val isbn: String = "",
) {
    fun isEmptyItem() = id == EMPTY_ID

    companion object {
        private const val EMPTY_ID = ""
        fun emptyItem() = SearchRecord(EMPTY_ID)
    }
}

/** A facet the search results can be narrowed by, with its values and their result counts. */
data class SearchFacet(val name: String, val label: String, val values: List<Value>) {
    data class Value(val id: String, val name: String, val count: Int)
}

/** A page of search results with the facets of the whole result set. */
data class SearchPage(val total: Int, val records: List<SearchRecord>, val facets: List<SearchFacet>)

/** A search suggestion (or a search history entry opened as one). */
data class SearchSuggest(
    val query: String,
    val id: String,
    val param: String,
    val text: String,
    val textType: String,
)
