/*
 * Removes annotations or bookmarks queued for deletion from the reader state each time the
 * upstream flow emits, then empties the pending queue. The fromBookmarks flag picks which list is
 * filtered, and only the bookmark path recomputes the current-location bookmark flag.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector to delete selected annotations from state
 */
internal class AnnotationDeleteCollector(
    private val viewModel: ReaderViewModel,
    private val fromBookmarks: Boolean
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        viewModel._readerState.update { readerState ->
            if (fromBookmarks) {
                // Only bookmarks found in pending are dropped, so bookmarks A, B and C with B
                // pending leave A and C.
                val updatedBookmarks = readerState.bookmarks.filter {
                    it !in viewModel.annotationsToBeDeletedRepository.pending
                }
                readerState.copy(
                    bookmarks = updatedBookmarks,
                    hasBookmarkInCurrentLocation = viewModel.currentLocator?.let {
                        when {
                            // Only PDF loans recheck the current locator against the filtered
                            // bookmarks, other formats keep the previous flag, and a null current
                            // locator gives false.
                            viewModel.loanRecord?.isPdf == true -> viewModel.checkHasBookmarkInLocatorForPDF(
                                it,
                                updatedBookmarks
                            )

                            else -> readerState.hasBookmarkInCurrentLocation
                        }
                    } ?: false
                )
            } else {
                readerState.copy(
                    annotations = readerState.annotations.filter {
                        it !in viewModel.annotationsToBeDeletedRepository.pending
                    }
                )
            }
        }
        // Clearing runs after the update so the filters above still see the pending entries, and
        // it runs on both paths.
        viewModel.annotationsToBeDeletedRepository.clear()
    }
}
