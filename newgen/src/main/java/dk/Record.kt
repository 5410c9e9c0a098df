/*
 * Data classes for a catalogue record and the data attached to it: physical copies, a preview,
 * ratings, recommendations, reviews and RSS items. Every field defaults to an empty string, zero
 * or an empty list, so each class can be built with no arguments.
 */
package dk

/** A catalogue record (`/opac/api/v2/records/{recordId}`). */
data class Record(
    val id: String = "",
    val title: String = "",
    val author: String = "",
    val coverUrl: String = "",
    val format: String = "",
    val description: String = "",
    val url: String = "",
    val isbn: String = "",
    val publisher: String = "",
    val language: String = "",
)

/** The physical copies of a record, one item per copy. */
data class PhysicalInfo(val items: List<PhysicalItem> = emptyList())

data class PhysicalItem(
    val location: String = "",
    val callNumber: String = "",
    val status: String = "",
)

data class Preview(val url: String = "", val format: String = "")

/**
 * All three fields default to zero, so Ratings() has a 0f average, no total and no user rating.
 */
data class Ratings(val average: Float = 0f, val total: Int = 0, val userRate: Int = 0)

data class Recommendation(
    val id: String = "",
    val title: String = "",
    val author: String = "",
    val coverUrl: String = "",
)

/**
 * Unlike RssRecord's string date, a review's date is a Long, and zero when absent.
 */
data class Review(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val comment: String = "",
    val date: Long = 0,
    val likes: Int = 0,
    val dislikes: Int = 0,
)

/** One item of a record's RSS feed (a podcast episode); `rhid` is the item id the checkout takes. */
data class RssRecord(
    val date: String = "",
    val description: String = "",
    val rhid: String = "",
    val title: String = "",
    val mediaUrl: String = "",
    val duration: Long = 0,
)
