/*
 * Maps each emitted StreamType index into the player state and refreshes the play and stop flags
 * from the media player.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.FlowCollector
import aj.update
import vs.StreamType

internal class PlaybackStateUpdater(
	private val model: MediaPlayerViewModel
) : FlowCollector<Int> {

	override suspend fun emit(value: Int) {
		updatePlaybackState(value)
	}

	private suspend fun updatePlaybackState(index: Int) {
		model._state.update {
			// With no media player, both isPlaying and stop are false. The index must be a valid
			// StreamType ordinal, or the array lookup throws.
			it.copy(
				isPlaying = model.mediaPlayer?.isPlaying() ?: false,
				stop = model.mediaPlayer?.isPlaying() == false,
				isStreaming = model.isStreamig && index != StreamType.NONE.ordinal,
				errorType = StreamType.entries.toTypedArray()[index]
			)
		}
	}

}
