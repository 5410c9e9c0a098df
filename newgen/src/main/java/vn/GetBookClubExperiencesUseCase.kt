/*
 * Fetches the patron's book club carousels from the data source each time the flow is collected,
 * keyed by the stored patron id.
 */
package vn

import app.prefs.HandlePreferences
import bookclub.BookClubCarousel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource

/** The book club experiences the signed-in patron takes part in. */
class GetBookClubExperiencesUseCase(
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
) {
    operator fun invoke(): Flow<List<BookClubCarousel>> = flow {
        emit(dataSource.getBookClubCarousel(preferences.patronId()))
    }
}
