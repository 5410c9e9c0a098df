/*
 * Fetches the book club settings once per collection through the book club service, sending the
 * patron id from the stored session.
 */
package vn

import app.prefs.HandlePreferences
import jk.BookClubConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RetrofitDb

/** The library's book club settings for the signed-in patron (BookClubService, through RetrofitDb). */
class GetBookClubConfigurationUseCase(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    operator fun invoke(): Flow<BookClubConfiguration?> = flow {
        // The result is emitted as it arrives and may be null.
        emit(retrofitDb.bookClubService().getConfigurationBookClub(preferences.patronId()))
    }
}
