/*
 * Gson models for media bookmarks, media positions and the last reading of a book, with request
 * bodies for the first two. The request classes have no defaults, so every field must be given;
 * the read models default each missing field.
 */
package pj

/** A bookmark (cue) in an audiobook or video. */
data class Bookmark(
    val id: String = "",
    val mediaId: String = "",
    val userId: String = "",
    val position: Long = 0,
    val chapter: Int = 0,
    val note: String = "",
    val createdAt: Long = 0,
)

data class BookmarkRequest(
    val userId: String,
    val position: Long,
    val chapter: Int,
    val note: String,
)

/** The listening (or viewing) position of a user in a medium. */
data class MediaPosition(
    val id: String = "",
    val mediaId: String = "",
    val userId: String = "",
    val position: Long = 0,
    val chapter: Int = 0,
    val date: Long = 0,
)

/** NubePlayerService reads the same position resource. */
typealias ListeningPosition = MediaPosition

/**
 * Carries the session along with the position, which BookmarkRequest does not.
 */
data class MediaPositionRequest(
    val userId: String,
    val position: Long,
    val chapter: Int,
    val session: String,
)

/** The last reading position of a book, as the reading-position service keeps it. */
data class LastReading(
    val libraryId: String = "",
    val userId: String = "",
    val bookId: String = "",
    val format: String = "",
    val progress: Float = 0f,
    val position: String = "",
    val session: String = "",
    val date: Long = 0,
)
