/*
 * Links the search screen's choices to the search layer. Sort orders and search fields are enums
 * paired with their labels and icons. Small functions turn them into menu options, or turn the
 * screen's parcel types back into query parameters.
 */
package models

import es.velvitro.odiloapp.R
import params.Facet
import params.Facets
import params.HomeFilterQuery
import params.TextQuery
import search.SearchOrder
import velvitro.reader_kotlin.ui.commons.models.Option
import velvitro.reader_kotlin.ui.search.domain.FacetsDataParcel
import velvitro.reader_kotlin.ui.search.domain.HomeFilterQueryParcel
import velvitro.reader_kotlin.ui.search.domain.TextQueryParcel

/** The orders the search results can be sorted by, with their labels. */
enum class SearchSortUi(val order: SearchOrder, val labelRes: Int) {
    RELEVANCE(SearchOrder.RELEVANCE, R.string.SEARCH_SORT_RELEVANCE),
    TITLE_ASC(SearchOrder.TITLE_ASC, R.string.SEARCH_SORT_TITLE_ASC),
    TITLE_DESC(SearchOrder.TITLE_DESC, R.string.SEARCH_SORT_TITLE_DESC),
    AUTHOR_ASC(SearchOrder.AUTHOR_ASC, R.string.SEARCH_SORT_AUTHOR_ASC),
    AUTHOR_DESC(SearchOrder.AUTHOR_DESC, R.string.SEARCH_SORT_AUTHOR_DESC),
    /**
     * The constant is named PUBLISH_DATA but maps to SearchOrder.PUBLISH_DATE, so any lookup by
     * constant name must use PUBLISH_DATA.
     */
    PUBLISH_DATA(SearchOrder.PUBLISH_DATE, R.string.SEARCH_SORT_PUBLICATION_DATE),
    RECENT(SearchOrder.RECENT, R.string.SEARCH_SORT_RECENT),
}

/**
 * The field a text search looks in: `key` is the query's type, `id` the prefix of a suggestion's
 * id; with the icon and the search field's hint shown for it.
 */
enum class SearchTypeUi(val key: String, val id: String, val labelRes: Int, val iconRes: Int, val hintRes: Int) {
    /**
     * key and id are equal for every field, and every field shares one icon.
     */
    ALL("all", "all", R.string.SEARCH_TYPE_ALL, R.drawable.search_type_icon, R.string.SEARCH_HINT_ALL),
    AUTHOR("author", "author", R.string.SEARCH_TYPE_AUTHOR, R.drawable.search_type_icon, R.string.SEARCH_HINT_AUTHOR),
    TITLE("title", "title", R.string.SEARCH_TYPE_TITLE, R.drawable.search_type_icon, R.string.SEARCH_HINT_TITLE),
    PUBLISHER("publisher", "publisher", R.string.SEARCH_TYPE_PUBLISHER, R.drawable.search_type_icon, R.string.SEARCH_HINT_PUBLISHER),
    SUBJECT("subject", "subject", R.string.SEARCH_TYPE_SUBJECT, R.drawable.search_type_icon, R.string.SEARCH_HINT_SUBJECT);

    companion object {
        /**
         * Returns the constants in declaration order, with ALL first.
         */
        fun all(): List<SearchTypeUi> = entries
    }
}

/**
 * The option's id is the index the caller passes, not the enum's ordinal. The selected flag is
 * taken as given.
 */
fun searchSortToOption(searchSortUi: SearchSortUi, index: Int, preselectedOrderItem: Boolean) =
    Option(id = index, labelRes = searchSortUi.labelRes, selected = preselectedOrderItem)

fun searchTypeToOption(searchTypeUi: SearchTypeUi, index: Int, preselectedSearchType: Boolean) =
    Option(id = index, labelRes = searchTypeUi.labelRes, icon = searchTypeUi.iconRes, selected = preselectedSearchType)

/**
 * Each parcel facet becomes a Facet: the parcel's key and value become key and keyValue, and the
 * shown name becomes value. A logo is added only for format facets.
 */
fun FacetsDataParcel.toFacets() = Facets(facets.map {
    Facet(key = it.key, keyValue = it.value, value = it.nameToShow, logo = it.iconId, shouldAddLogo = it.isTypeFormat)
})

fun HomeFilterQueryParcel.toHomeFilterQuery() = HomeFilterQuery(facet, criteria)

/**
 * field becomes the query's type, and text becomes its query.
 */
fun TextQueryParcel.toTextQuery() = TextQuery(type = field, query = text)
