/*
 * Restores the last-used chapter and progress from each emitted record. They are stored on the
 * model and copied into the progress state, and the media player then gets a source built from the
 * model's fields.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.FlowCollector
import aj.update
import timber.log.Timber
import kk.LastUsed
import ys.MediaPlayer

internal class LastUsedChapterCollector(
	private val model: MediaPlayerViewModel
) : FlowCollector<LastUsed> {

	override suspend fun emit(value: LastUsed) {
		applyLastUsed(value)
	}

	private suspend fun applyLastUsed(lastUsed: LastUsed) {
		Timber.d("lastused: chapter after last used: ${lastUsed.chapter} ${lastUsed.progress}")

		// These must be set before the source below is built, because it reads them back from the
		// model.
		model.currentChapter = lastUsed.chapter.toInt()
		model.progress = lastUsed.progress.toLong()
		model._progressState.update {
			it.copy(progress = model.progress)
		}
		model.mediaPlayer?.setSource(
			MediaPlayer.Source(
				id = model.recordId,
				title = model.getState().value.getTitle(),
				artist = model.author,
				cover = model.coverUrl,
				file = model.checkoutId,
				chapter = model.currentChapter,
				progress = model.progress,
				isAudio = model.isAudio,
			),
		)
	}

}
