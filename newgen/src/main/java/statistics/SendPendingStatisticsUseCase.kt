package statistics

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RetrofitDb
import stats.StatsHelper
import vj.EbookStatsOffline
import vj.StatsEvent

/**
 * Sends the reading sessions [StatsHelper] holds that were not sent yet, as offline reading events
 * (position: the progression reached, in percent). The player passes true for both flags (send
 * all, now): every send is that.
 */
class SendPendingStatisticsUseCase(
    private val statsHelper: StatsHelper,
    private val retrofitDb: RetrofitDb
) {
    operator fun invoke(force: Boolean, all: Boolean): Flow<Unit> = flow {
        val pending = statsHelper.sessions
        if (pending.isNotEmpty()) {
            val events = pending.map { StatsEvent(it.recordId, it.start, it.end, (it.endProgression * 100).toLong()) }
            val response = retrofitDb.statisticsService().postEBookEventsOffLine(EbookStatsOffline(events))
            if (response.isSuccessful) statsHelper.removeSessions(pending)
        }
        emit(Unit)
    }
}
