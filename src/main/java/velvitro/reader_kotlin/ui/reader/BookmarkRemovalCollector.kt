/*
 * Drops every bookmark whose id equals the view model's current bookmark id and marks the current
 * location as holding no bookmark, on each emission.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector to remove current bookmark from state
 */
internal class BookmarkRemovalCollector(
    private val viewModel: ReaderViewModel
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        viewModel._readerState.update { readerState ->
            readerState.copy(
                bookmarks = readerState.bookmarks.filter { it.id != viewModel.currentBookmarkId },
                hasBookmarkInCurrentLocation = false
            )
        }
    }
}
