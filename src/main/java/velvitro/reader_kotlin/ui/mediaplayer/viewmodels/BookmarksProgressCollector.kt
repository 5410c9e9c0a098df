/*
 * Ignores the emitted Unit. On each emission it writes the list fixed at construction into both
 * the bookmark state and the progress state's current chapter bookmarks.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.FlowCollector
import aj.update
import kk.Bookmark

internal class BookmarksProgressCollector(
	private val model: MediaPlayerViewModel,
	private val list: List<Bookmark>
) : FlowCollector<Unit> {

	override suspend fun emit(value: Unit) {
		refreshBookmarksAndProgress(value)
	}

	private suspend fun refreshBookmarksAndProgress(it: Unit) {
		model._bookmarksState.update {
			it.copy(bookmarks = list)
		}
		model._progressState.update {
			it.copy(currentChapterBookmarks = model.getCurrentBookmarks(list))
		}
	}
}
