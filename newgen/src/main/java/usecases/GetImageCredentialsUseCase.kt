/*
 * Turns the stored session's access token into a header value, once per collection.
 */
package usecases

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The Authorization header value for the library's cover and gallery images ("" when no session is stored). */
class GetImageCredentialsUseCase(private val preferences: HandlePreferences) {
    fun execute(): Flow<String> = flow {
        // Example: a token "abc" gives "Bearer abc"; a missing session, a missing token or an
        // empty token all give "".
        emit(preferences.token()?.accessToken()?.takeIf { it.isNotEmpty() }?.let { "Bearer $it" } ?: "")
    }
}
