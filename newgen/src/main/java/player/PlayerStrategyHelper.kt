/*
 * Keeps at most one MediaPlayer; get returns it while it is unreleased, otherwise builds and keeps
 * a new ExoPlayer-backed one, so the result is never null.
 */
package player

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

/**
 * Hands the screens the media player in use: one over an ExoPlayer, built on first need and again
 * once the last one was released. Called on the main thread.
 */
class PlayerStrategyHelper(private val context: Context) {

    private var current: MediaPlayer? = null

    fun get(): MediaPlayer? {
        val player = current
        if (player != null && !player.isReleased) return player
        return MediaPlayer(ExoPlayer.Builder(context).build()).also { current = it }
    }
}
