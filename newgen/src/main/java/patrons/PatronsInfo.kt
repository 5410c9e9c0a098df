package patrons

/** The patron's profile and settings. */
data class PatronsInfo(
    val id: String,
    val name: String,
    val email: String,
    val locale: String,
    val showRecommendations: Boolean,
    val autoAcceptHolds: Boolean,
    val termsAccepted: Boolean,
)

/** The patron's picture as the platform serves it. */
class UserPicture(val userId: String, val contentType: String?, val bytes: ByteArray)
