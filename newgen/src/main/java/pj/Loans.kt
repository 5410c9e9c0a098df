/*
 * Gson models for checkouts and holds. Every field has a default, so a missing field reads as an
 * empty string, 0 or false rather than null; Loan is only a second name for Checkout.
 */
package pj

/** A checkout (loan) of the patron (`/opac/api/v2/checkouts/{checkoutId}`). */
data class Checkout(
    val id: String = "",
    val recordId: String = "",
    val title: String = "",
    val coverUrl: String = "",
    val format: String = "",
    val status: String = "",
    val startTime: Long = 0,
    val endTime: Long = 0,
    val downloadUrl: String = "",
    val renewable: Boolean = false,
)

/** LibraryNetworkService reads the same checkout resource. */
typealias Loan = Checkout

data class Hold(
    val id: String = "",
    val recordId: String = "",
    val title: String = "",
    val coverUrl: String = "",
    val format: String = "",
    val status: String = "",
    val startTime: Long = 0,
    val endTime: Long = 0,
    val position: Int = 0,
    val available: Boolean = false,
)

/** The answer to a hold request: the hold just placed. */
data class HoldRequest(
    val id: String = "",
    val recordId: String = "",
    val status: String = "",
    val startTime: Long = 0,
    val position: Int = 0,
)

/**
 * A 0 in either field may also mean the JSON lacked it.
 */
data class HoldWaitingTime(val days: Int = 0, val position: Int = 0)
