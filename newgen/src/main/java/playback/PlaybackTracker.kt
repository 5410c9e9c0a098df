/*
 * Runs a repeating report loop on an IO scope. startTracking begins it; pauseTracking and
 * stopTracking both end it and send one last report. setInfoSupplier must come first: until then,
 * and whenever the supplier has no info, reports send nothing. A failed send is logged and the
 * loop goes on.
 */
package playback

import app.prefs.HandlePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import records.MediaItem
import remote.DataSource
import timber.log.Timber

/**
 * Reports where the patron is in a medium while a player plays it: every [INTERVAL] ms and when
 * playback pauses or stops, it asks the player for its [PlaybackInfo] and sends it as the
 * medium's last use.
 */
class PlaybackTracker(
    private val dataSource: DataSource,
    private val handlePreferences: HandlePreferences
) {

    /** recordId/loanId: the medium and its loan; timeRead: the position in ms. */
    data class PlaybackInfo(
        val recordId: String,
        val loanId: String,
        val reference: String,
        val timeRead: Int,
        val progress: Double,
        val currentChapterIndex: Int,
        val lastUpdateTime: Long,
        val timestamp: Long,
        val isAudio: Boolean
    )

    /** The player's side: its current info (null without a medium). */
    interface InfoSupplier {
        fun getPlaybackInfo(): PlaybackInfo?
        fun updateLastActivity()
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later reports can still
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var supplier: InfoSupplier? = null
    private var job: Job? = null

    fun setInfoSupplier(supplier: InfoSupplier) {
        this.supplier = supplier
    }

    fun startTracking() {
        // Cancelling first keeps a second start from running two loops.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                // The first report comes one INTERVAL after the start, not at once.
                delay(INTERVAL)
                report()
            }
        }
    }

    fun pauseTracking() = finish()

    fun stopTracking() = finish()

    private fun finish() {
        job?.cancel()
        job = null
        // Runs apart from the cancelled job, so this final report is still sent after the loop
        // stops.
        scope.launch { report() }
    }

    private suspend fun report() {
        val supplier = supplier ?: return
        val info = supplier.getPlaybackInfo() ?: return
        try {
            // timeRead 95000 becomes position 95000L and progress 0.42 becomes 0.42f; the loan id
            // goes as the session, and the patron id is read from preferences each time.
            dataSource.postLastUses2(
                MediaItem(
                    chapter = info.currentChapterIndex,
                    date = info.timestamp,
                    position = info.timeRead.toLong(),
                    progress = info.progress.toFloat(),
                    mediaId = info.recordId,
                    session = info.loanId,
                    userId = handlePreferences.patronId()
                )
            )
            // Runs only after a successful send.
            supplier.updateLastActivity()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    companion object {
        const val INTERVAL = 30_000L
    }
}
