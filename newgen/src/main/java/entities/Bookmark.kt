package entities

/**
 * A bookmark in an audiobook or video as the player shows it: [time] in seconds into the chapter
 * [chapterIndex]; [synced] once the server holds it.
 */
data class Bookmark(
    val id: String,
    val recordId: String,
    val checkoutId: String,
    val name: String,
    val chapterIndex: Int,
    val time: Long,
    val createDate: String,
    val synced: Boolean,
    val synchronizable: Boolean
)
