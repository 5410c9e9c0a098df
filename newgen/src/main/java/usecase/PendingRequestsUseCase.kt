/*
 * Replays settings saved while offline in a fixed order, language first and then recommendations.
 * It runs only when the returned flow is collected.
 */
package usecase

import datasource.PreferenceDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource

/** Sends the settings changed without a connection (language, recommendations); each is cleared once sent. Emits how many were sent. */
class PendingRequestsUseCase(
    private val dataSource: DataSource,
    private val preferences: PreferenceDataSource
) {
    fun execute(): Flow<Int> = flow {
        var sent = 0
        val language = preferences.getPendingLanguage()
        if (language.isNotEmpty()) {
            dataSource.setLocale(language)
            // The value is cleared only after the send returns. A failing call leaves it pending
            // for the next run and skips every step after it.
            preferences.setPendingLanguage("")
            sent++
        }
        // A null value means no recommendations setting is pending.
        preferences.getPendingShowRecommendations()?.let {
            dataSource.sendShowRecommendations(it)
            preferences.setPendingShowRecommendations(null)
            sent++
        }
        // Example: with both pending this emits 2; with neither it emits 0 and makes no server
        // call.
        emit(sent)
    }
}
