/*
 * After a 100 ms pause, marks the state as loading and stores getPlayer()'s result, which is null
 * when there is no media player.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.update
import kotlinx.coroutines.delay

internal suspend fun loadingChanged(model: MediaPlayerViewModel) {
	delay(100)
	model._state.update {
		it.copy(
			isLoading = true,
			player = model.mediaPlayer?.getPlayer()
		)
	}
}
