/*
 * Plain data models of the patron's history that hold values only.
 */
package userhistory

/**
 * parentRecordId may be null; every other field is always set.
 */
data class UserHistoryEntry(
    val recordId: String,
    val parentRecordId: String?,
    val type: String,
    val title: String,
    val coverUrl: String,
    val date: Long,
    val progress: Float,
)

/** A page of the patron's history. */
data class UserHistory(val entries: List<UserHistoryEntry>, val page: Int, val totalPages: Int)
