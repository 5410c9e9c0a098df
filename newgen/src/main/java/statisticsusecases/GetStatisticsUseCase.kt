package statisticsusecases

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource
import statistics.Statistics

/** The signed-in patron's use of each medium: e-books, audio, video and courses, in that order. */
class GetStatisticsUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    operator fun invoke(): Flow<List<Statistics>> = flow {
        val patronId = preferences.patronId()
        emit(
            listOf(
                dataSource.getEbookStatistics(patronId),
                dataSource.getAudioStatistics(patronId),
                dataSource.getVideoStatistics(patronId),
                dataSource.getScormStatistics(patronId),
            )
        )
    }
}
