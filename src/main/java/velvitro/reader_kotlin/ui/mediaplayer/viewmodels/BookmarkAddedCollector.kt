/*
 * Appends each emitted bookmark to the model's bookmark list and publishes it as a new
 * BookmarksUiState.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.FlowCollector
import aj.update
import kk.Bookmark
import velvitro.reader_kotlin.ui.mediaplayer.viewmodels.MediaPlayerViewModel.BookmarksUiState

internal class BookmarkAddedCollector(
	private val model: MediaPlayerViewModel
) : FlowCollector<Bookmark> {

	override suspend fun emit(value: Bookmark) {
		addBookmarkState(value)
	}

	private suspend fun addBookmarkState(bookmark: Bookmark) {
		// A copy is made so the list held by the current state is never changed in place.
		val bookmarks = model._bookmarksState.value.bookmarks
			.toMutableList()
		bookmarks.add(bookmark)
		model._bookmarksState.emit(BookmarksUiState(bookmarks = bookmarks))
		// Current chapter bookmarks are derived from the same updated list, so the two states
		// agree.
		model._progressState.update { it.copy(currentChapterBookmarks = model.getCurrentBookmarks(bookmarks)) }
	}

}
