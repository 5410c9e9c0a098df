package sj

data class Availability(
    val available: Boolean = false,
    val availableCopies: Int = 0,
    val totalCopies: Int = 0,
    val holds: Int = 0,
)

/** Time spent on one title. */
data class ConsumptionItem(val isbn: String = "", val time: Long = 0)

/** Progress in one title; `id` is the title's id. */
data class ProgressItem(val progress: Float = 0f, val id: String = "")

data class UserHistoryItem(
    val recordId: String = "",
    val parentRecordId: String? = null,
    val type: String = "",
    val title: String = "",
    val coverUrl: String = "",
    val date: Long = 0,
    val progress: Float = 0f,
)

data class UserHistoryPage(
    val items: List<UserHistoryItem> = emptyList(),
    val page: Int = 0,
    val totalPages: Int = 0,
)
