/*
 * Handles the result of saving an annotation: each non-null emission is mapped to a UI item and
 * appended to the reader state's bookmarks or annotations list, while a null emission changes
 * nothing. Which list is chosen depends on the annotation given to the constructor, not on the
 * emitted one.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import uimodel.AnnotationMapper
import reading.Annotation

class BookmarkCollector(
    private val annotation: Annotation,
    private val viewModel: ReaderViewModel,
) : FlowCollector<Annotation?> {
    override suspend fun emit(value: Annotation?) {
        // Bookmarks are built from the emitted value and mark the page as bookmarked; other
        // annotations are built from the emitted value with no text.
        if (annotation.isBookmark) {
            if (value != null) {
                viewModel.currentBookmarkId = value.id
                // The list is copied before appending, so the update installs a new list rather
                // than mutating the one already published in the state.
                val updatedBookmarks = viewModel.readerState.value.bookmarks.toMutableList()
                updatedBookmarks.add(
                    AnnotationMapper.toUi(
                        value,
                        text = viewModel.currentLocator?.text,
                        loan = viewModel.loanRecord
                    )
                )
                viewModel._readerState.update {
                    it.copy(
                        hasBookmarkInCurrentLocation = true,
                        bookmarks = updatedBookmarks
                    )
                }
            }
        } else {
            if (value != null) {
                // Items are appended at the end without any duplicate check.
                val updatedAnnotations = viewModel._readerState.value.annotations.toMutableList()
                updatedAnnotations.add(
                    AnnotationMapper.toUi(
                        value,
                        text = null,
                        loan = viewModel.loanRecord
                    )
                )
                viewModel._readerState.update { it.copy(annotations = updatedAnnotations) }
            }
        }
    }
}
