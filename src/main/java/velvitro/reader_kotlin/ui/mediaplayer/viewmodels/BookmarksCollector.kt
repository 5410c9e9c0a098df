/*
 * Replaces the bookmark state with each emitted list, then clears the loading flag that
 * loadBookmarks sets. Unlike the other bookmark collectors, it leaves the progress state's chapter
 * bookmarks untouched.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.FlowCollector
import aj.update
import kk.Bookmark
import velvitro.reader_kotlin.ui.mediaplayer.viewmodels.MediaPlayerViewModel.BookmarksUiState

internal class BookmarksCollector(
	private val model: MediaPlayerViewModel
) : FlowCollector<List<Bookmark>> {

	override suspend fun emit(value: List<Bookmark>) {
		collectBookmarks(value)
	}

	private suspend fun collectBookmarks(list: List<Bookmark>) {
		model._bookmarksState.value = BookmarksUiState(
			bookmarks = list
		)
		model._state.update { it.copy(isLoading = false) }
	}

}
