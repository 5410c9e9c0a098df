package qj

/** What the audiobook service needs to play a title: the account, licence and fulfilment ids. */
data class QuaneRelResources(
    val accountId: String = "",
    val consumerKey: String = "",
    val fulfillmentId: String = "",
    val licenseId: String = "",
)

/** The session key of a new audiobook service session. */
data class QuaneRelSession(val sessionKey: String = "")

/** Opens a session for the given patrons on behalf of an application. */
class QuaneRelSessionRequest(val patronIds: Array<String>, val application: String)
