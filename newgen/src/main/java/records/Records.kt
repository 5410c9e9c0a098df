package records

/** A catalogue record. */
data class Record(
    val id: String,
    val title: String,
    val author: String,
    val coverUrl: String,
    val format: String,
    val description: String,
    val url: String,
    val isbn: String,
)

/** A loan of the patron. */
data class Loan(
    val id: String,
    val recordId: String,
    val title: String,
    val coverUrl: String,
    val format: String,
    val status: String,
    val startTime: Long,
    val endTime: Long,
    val downloadUrl: String,
    val renewable: Boolean,
)

/** What the patron can do with a record now. */
data class RecordInfo(
    val recordId: String,
    val formats: List<String>,
    val availableCopies: Int,
    val totalCopies: Int,
    val holds: Int,
    val canCheckout: Boolean,
    val canHold: Boolean,
)

/** A page of search results. */
data class SearchResult(val total: Int, val records: List<Record>)

/** An opened external link of a record, reported to the platform's statistics. */
data class ExternalLink(val recordId: String, val url: String, val type: String, val date: Long)

/** The audiobook service's ids for playing a title. */
data class FindAwayDataInfo(
    val accountId: String,
    val consumerKey: String,
    val fulfillmentId: String,
    val licenseId: String,
)

/** A highlight or note in a book. */
data class Annotation(
    val bookId: String,
    val color: String,
    val createdAt: Long,
    val id: String,
    val format: String,
    val locator: String,
    val note: String,
    val text: String,
    val type: String,
    val updatedAt: Long,
)

/** A bookmark in an audiobook or video. */
data class Bookmark(
    val chapter: Int,
    val createdAt: Long,
    val id: String,
    val note: String,
    val mediaId: String?,
    val position: Long,
    val userId: String,
)

/**
 * A user's place in a medium (audiobook, video, book): `positionId` is the stored position's id,
 * `session` the session it was reached in (empty when none).
 */
data class MediaItem(
    val chapter: Int = 0,
    val date: Long = 0,
    val format: String = "",
    val libraryId: String = "",
    val positionId: String = "",
    val position: Long = 0,
    val progress: Float = 0f,
    val locator: String = "",
    val mediaId: String = "",
    val session: String = "",
    val userId: String = "",
    val url: String = "",
    val title: String = "",
    val duration: Long = 0,
)
