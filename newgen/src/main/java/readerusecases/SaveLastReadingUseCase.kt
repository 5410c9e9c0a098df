/*
 * Builds one MediaItem from the place, the loan and the patron id, sends it to the platform's
 * last-use endpoint, and emits once the call returns. The whole Locations is sent as JSON, so the
 * platform can give the place back later.
 */
package readerusecases

import app.prefs.HandlePreferences
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import loan.LoanRecord
import reading.Locations
import records.MediaItem
import remote.DataSource

/** Reports the patron's place in a book to the platform as the book's last reading. */
class SaveLastReadingUseCase(
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
) {
    /**
     * [position] is the page shown, [baseUrls] the resources of the book, [snippet] the first words
     * of the page and [progression] how far into the book (0 to 1).
     */
    fun execute(
        locations: Locations,
        loanRecord: LoanRecord,
        position: Int,
        baseUrls: List<String>,
        snippet: String?,
        progression: Double,
    ): Flow<Unit> = flow {
        // The chapter is the href's index in baseUrls, and an href not listed gives 0; a null
        // snippet falls back to the loan's title.
        dataSource.postLastUses2(
            MediaItem(
                chapter = baseUrls.indexOf(locations.href).coerceAtLeast(0),
                date = System.currentTimeMillis(),
                format = loanRecord.format.name,
                position = position.toLong(),
                progress = progression.toFloat(),
                locator = Gson().toJson(locations),
                mediaId = loanRecord.recordId,
                session = loanRecord.id,
                userId = preferences.patronId(),
                url = locations.href,
                title = snippet ?: loanRecord.title,
            )
        )
        // This runs only after postLastUses2 returns, and a thrown error ends the flow without
        // emitting.
        emit(Unit)
    }
}
