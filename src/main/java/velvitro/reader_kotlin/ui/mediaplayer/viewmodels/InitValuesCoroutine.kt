/*
 * Registers the model's listener on its media player, after a one-second wait when the options ask
 * for it.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import kotlinx.coroutines.delay
import ys.MediaPlayer

private suspend fun initValues(
	options: MediaPlayer.Options,
	model: MediaPlayerViewModel
) {
	if (options.needsDelay()) {
		delay(1000)
	}
	model.mediaPlayer?.addListener(model.listener)
}
