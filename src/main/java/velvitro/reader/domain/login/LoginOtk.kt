package velvitro.reader.domain.login

/** A logged-in patron and the session tokens the login issued. */
data class LoginOtk(
    val userId: String,
    val name: String,
    val email: String,
    val libraryId: String,
    val accessToken: String,
    val refreshToken: String,
)
