/*
 * Wraps a media3 Player and turns its callbacks into this class's Listener calls, using one
 * copy-on-write listener list. The player listener is registered at construction and removed in
 * release, so no callbacks reach listeners afterwards. When a chapter plays through to the next
 * one while the sleep timer is set to end of chapter, playback is paused and the timer is reset.
 * Playing also resumes a paused sleep timer. Chapters are assumed to be in the player's item
 * order, so chapterIndex indexes them directly.
 */
package player

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import playback.SleepTimer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A medium's chapters played by a media3 [player], one media item a chapter (its media id the
 * chapter's id); positions and durations in ms. Tells its listeners what the player does, and
 * pauses at the end of a chapter when the sleep timer waits for it.
 */
class MediaPlayer(val player: Player) {

    /** [duration] in seconds. */
    data class Chapter(
        val id: Long,
        val recordId: String,
        val title: String,
        val duration: Long,
        val chapterNumber: Int,
        val trackNumber: Int
    )

    /** The medium the screen opened: [length] and [progress] in ms, [speed] 0 when none was kept. */
    data class InitValues(
        val recordId: String,
        val checkoutId: Int,
        val title: String,
        val author: String,
        val coverUrl: String,
        val length: Long,
        val currentChapter: Int,
        val progress: Long,
        val lastUsedDate: Long,
        val speed: Float,
        val isAudio: Boolean,
        val isStreaming: Boolean,
        val isLoaded: Boolean
    )

    interface Listener {
        fun onPlayRequested()
        fun onPlayingChanged(playing: Boolean)
        fun onMediaChanged(mediaId: String)
        fun onInitValues(initValues: InitValues)
        fun onError(code: Int)
        fun onChaptersLoaded(chaptersData: List<Chapter>)
        fun onChapterChanged(index: Int)
        fun onLoadingChanged(loading: Boolean)
        fun onStop()
        fun onSeek(position: Long)
    }

    /**
     * Copy-on-write, so a listener can remove itself from inside a callback.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    var initValues: InitValues? = null

    /** The medium's chapters, in the player's order; set by who fills the player. */
    var chapters: List<Chapter> = emptyList()
        set(value) {
            // Every assignment notifies, even when the same list is assigned again.
            field = value
            listeners.forEach { it.onChaptersLoaded(value) }
        }

    /**
     * PlayerStrategyHelper reads this to decide whether to build a new player.
     */
    var isReleased = false
        private set

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            listeners.forEach { it.onPlayingChanged(isPlaying) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Only AUTO, meaning playback ran on into the next item, counts as a chapter end; a
            // seek, next() or previous() does not pause playback.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && SleepTimer.isEndOfChapter()) {
                // The pause comes before the reset so playback stops even though reset notifies
                // listeners synchronously.
                player.pause()
                SleepTimer.reset()
            }
            // Items with a missing or empty media id are not reported.
            mediaItem?.mediaId?.takeIf { it.isNotEmpty() }?.let { id -> listeners.forEach { it.onMediaChanged(id) } }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Loading is true only while buffering; idle, ready and ended all report false.
            listeners.forEach { it.onLoadingChanged(playbackState == Player.STATE_BUFFERING) }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Passes on the media3 PlaybackException error code.
            listeners.forEach { it.onError(error.errorCode) }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Only user or app seeks are reported, with the new position in ms; automatic
            // transitions are not.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) listeners.forEach { it.onSeek(newPosition.positionMs) }
        }
    }

    init {
        // Registered here so that callbacks arrive from the moment the wrapper exists.
        player.addListener(playerListener)
    }

    var playWhenReady: Boolean
        get() = player.playWhenReady
        set(value) {
            player.playWhenReady = value
        }

    val isPlaying: Boolean get() = player.isPlaying

    /** The chapter's duration, 0 while unknown. */
    val duration: Long get() = player.duration.coerceAtLeast(0L)

    /**
     * Position within the current chapter, in ms.
     */
    val position: Long get() = player.currentPosition

    val bufferedPosition: Long get() = player.bufferedPosition

    /**
     * The index of the current media item, which matches the position in chapters.
     */
    val chapterIndex: Int get() = player.currentMediaItemIndex

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun play() {
        player.play()
        // Restarts a sleep countdown held by SleepTimer.pause; it has no effect when nothing is
        // paused.
        SleepTimer.resume()
    }

    fun pause() = player.pause()

    fun stop() {
        player.stop()
        // Listeners are told after the player has stopped.
        listeners.forEach { it.onStop() }
    }

    fun release() {
        // The listener is removed before the release, so release-time callbacks do not reach
        // listeners.
        player.removeListener(playerListener)
        player.release()
        isReleased = true
    }

    /** A speed of 0 or less (none kept) leaves the player's speed. */
    fun setPlaybackSpeed(speed: Float) {
        // Example: an InitValues speed of 0 keeps the player's current speed.
        if (speed > 0f) player.setPlaybackSpeed(speed)
    }

    fun seekToChapter(index: Int, positionMs: Long) = player.seekTo(index, positionMs)

    fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    fun next() = player.seekToNextMediaItem()

    fun previous() = player.seekToPreviousMediaItem()
}
