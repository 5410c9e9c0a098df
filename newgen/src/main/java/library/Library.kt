/*
 * Plain value types for library account data: the outcome of a checkout, return or renewal, a
 * hold, a notification and a purchase suggestion. The mappers fill them field by field. Beyond the
 * accessor on Hold, they contain no logic.
 */
package library

/** The result of a checkout, return or renewal. */
data class CheckoutLoan(
    val id: String,
    val recordId: String,
    val format: String,
    val status: String,
    val endTime: Long,
    val downloadUrl: String,
)

data class Hold(
    val id: String,
    val recordId: String,
    val title: String,
    val coverUrl: String,
    val format: String,
    val status: String,
    val startTime: Long,
    val endTime: Long,
    val position: Int,
    val available: Boolean,
) {
    /**
     * Returns the same value as the id property, but as a function call.
     */
    fun id(): String = id
}

data class Notification(
    val id: String,
    val title: String,
    val message: String,
    val type: String,
    val recordId: String,
    val date: Long,
    val read: Boolean,
)

data class PurchaseSuggestion(
    val id: Int,
    val isbn: String,
    val title: String,
    val author: String,
    val status: String,
    val date: Long,
)
