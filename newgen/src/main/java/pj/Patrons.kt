/*
 * Gson models for the patron, tokens, libraries, devices, groups, invitations and other account
 * data. SerializedName binds snake_case JSON names such as access_token to camelCase properties.
 * Classes whose parameters all have defaults get a no-argument constructor, so absent fields keep
 * those defaults; InvitationRequest has no such defaults.
 */
package pj

import com.google.gson.annotations.SerializedName

/** The patron as login and `/opac/api/v2/patrons/{userId}` send it. */
data class Patron(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val locale: String = "",
    val libraryId: String = "",
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("refresh_token") val refreshToken: String = "",
    val showRecommendations: Boolean = false,
    val autoAcceptHolds: Boolean = false,
    val termsAccepted: Boolean = false,
)

/**
 * The token fields are private and nullable and are read through accessToken() and refreshToken();
 * a response without them gives null, not an empty string.
 */
data class TokenResponse(
    @SerializedName("access_token") private val accessToken: String? = null,
    @SerializedName("refresh_token") private val refreshToken: String? = null,
    @SerializedName("token_type") val tokenType: String = "",
    @SerializedName("expires_in") val expiresIn: Long = 0,
) {
    fun accessToken() = accessToken
    fun refreshToken() = refreshToken
}

/**
 * Unlike in TokenResponse, absent tokens here read as empty strings.
 */
data class RefreshedToken(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("refresh_token") val refreshToken: String = "",
    @SerializedName("expires_in") val expiresIn: Long = 0,
)

/** A library the app can log in to (`/ClientId/byApp`). */
data class ClientLibrary(
    val id: String = "",
    val name: String = "",
    val logo: String = "",
    val url: String = "",
    val loginType: String = "",
)

/** A device activated for the patron. */
data class Device(
    val id: String = "",
    val deviceId: String = "",
    val name: String = "",
    val model: String = "",
    val clientCode: String = "",
    val activationDate: Long = 0,
    val active: Boolean = false,
)

/**
 * Holds a device's fields without id or activationDate.
 */
data class DeviceRegistration(
    val deviceId: String = "",
    val name: String = "",
    val model: String = "",
    val clientCode: String = "",
    val active: Boolean = false,
)

/**
 * The groups the patron belongs to and the groups the patron owns, each empty when absent.
 */
data class UserGroup(
    val belongedGroups: List<Group> = emptyList(),
    val ownedGroups: List<Group> = emptyList(),
)

data class Group(
    val name: String = "",
    val color: String = "",
    val membersCount: Int = 0,
    val filters: List<String> = emptyList(),
    val autoUpdated: Boolean = false,
)

/**
 * Same shape as onboarding.OnboardingResponse, but with defaults, so Gson can fill it.
 */
data class OnboardingResponse(val questionId: String = "", val answerIds: List<String> = emptyList())

data class FooterLink(val title: String = "", val url: String = "")

data class Notification2(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val type: String = "",
    val recordId: String = "",
    val date: Long = 0,
    val read: Boolean = false,
)

/**
 * Unlike most ids here, the invitation id is an Int.
 */
data class Invitation(
    val id: Int = 0,
    val email: String = "",
    val status: String = "",
    val date: Long = 0,
)

data class InvitationRequest(val emails: List<String>)

/** `errors`: the emails the server could not invite; `invitations`: the invitations it made. */
data class InvitationResponse(
    val errors: List<String>? = null,
    val invitations: List<Invitation> = emptyList(),
)

/** How many invitations were sent again. */
data class ForwardedInvitation(val forwarded: Int = 0)

data class ExternalLinkEvent(
    val recordId: String = "",
    val url: String = "",
    val type: String = "",
    val date: Long = 0,
)
