package wj

/** A purchase suggestion of the patron. */
data class Suggestion(
    val id: Int = 0,
    val isbn: String = "",
    val title: String = "",
    val author: String = "",
    val status: String = "",
    val date: Long = 0,
    val recordId: String = "",
)
