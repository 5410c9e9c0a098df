/*
 * Gson models for favourites, home collections, record info, search results, RSS pages and user
 * lists, most built around dk.Record. Every field has a default, so missing JSON fields read as
 * empty, zero, false or null; Favorite.record is the only one that can be null. RecordDetail is
 * only a second name for Record.
 */
package pj

import dk.Record

/** `/records/{recordId}` read by RetrofitService: the same record the RecordService reads. */
typealias RecordDetail = Record

/** A favourite of the patron: the record and when it was marked. */
data class Favorite(
    val resourceId: String = "",
    val date: Long = 0,
    val record: Record? = null,
)

/** A page of favourites (`/patrons/{patronId}/paginated-favorites`). */
data class FavoritesPage(
    val total: Int = 0,
    val offset: Int = 0,
    val favorites: List<Favorite> = emptyList(),
)

/** A catalogue collection of the home screen. */
data class CarrouselItem(
    val id: String = "",
    val title: String = "",
    val type: String = "",
    val records: List<Record> = emptyList(),
)

/** The loan and hold state of a record for the patron (`/records/{recordId}/info`). */
data class RecordInfo(
    val formats: List<String> = emptyList(),
    val availableCopies: Int = 0,
    val totalCopies: Int = 0,
    val holds: Int = 0,
    val canCheckout: Boolean = false,
    val canHold: Boolean = false,
)

/** A playable or readable part of a record (`/records/{recordId}/info?format=…`). */
data class MediaInfo(
    val id: String = "",
    val title: String = "",
    val url: String = "",
    val format: String = "",
    val chapter: Int = 0,
    val duration: Long = 0,
)

/**
 * A search answer: the count, the records and the filters offered with them.
 */
data class SearchResult(
    val total: Int = 0,
    val records: List<Record> = emptyList(),
    val facets: List<SearchFilter> = emptyList(),
)

/**
 * A filter with its id, shown name and values; each value carries its own count.
 */
data class SearchFilter(
    val id: String = "",
    val name: String = "",
    val values: List<SearchFilterValue> = emptyList(),
)

data class SearchFilterValue(val id: String = "", val name: String = "", val count: Int = 0)

data class SearchSuggestion(val text: String = "", val type: String = "")

/** A page of a record's RSS items. */
data class RssPage(
    val items: List<dk.RssRecord> = emptyList(),
    val total: Int = 0,
)

/** The outcome of adding a record to a list. */
data class RecordListResult(
    val listId: Int = 0,
    val resourceId: String = "",
    val size: Int = 0,
)

/** A user's list of records. */
data class UserList(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val privateList: Boolean = false,
    val selectedCoverIdx: Int = 0,
    val owner: String = "",
    val followers: Int = 0,
    val records: List<Record> = emptyList(),
)
