/*
 * Clears the loading flag after a 100 ms pause, mirroring loadingChanged.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.update
import kotlinx.coroutines.delay

private suspend fun loadingEnd(model: MediaPlayerViewModel) {
	delay(100)
	model._state.update {
		it.copy(
			isLoading = false
		)
	}
}
