/*
 * Fetches a club's address from the data source for the stored patron, once per collection; a
 * failure reaches the collector.
 */
package vn

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource

/** The signed address of a book club for the signed-in patron. */
class GetBookClubUrlUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    operator fun invoke(clubId: String): Flow<String> = flow {
        emit(dataSource.getBookClubUrl(preferences.patronId(), clubId))
    }
}
