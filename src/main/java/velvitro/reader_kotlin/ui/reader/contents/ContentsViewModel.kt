/*
 * Drives the contents screen's pages: 0, then 1, which the code checks against bookmarks, then 2,
 * checked against annotations. contentsState tells the toolbar whether to offer select or delete,
 * and the two AnnotationsState flows carry each list and its selection mode. onContentLoaded
 * stores the lists and recomputes the toolbar through onPageSelected. onActionSelect puts the
 * current page into selection mode. Checked items go into a shared deletion repository, which
 * onInitContents empties.
 */
package velvitro.reader_kotlin.ui.reader.contents

import androidx.lifecycle.ViewModel
import annotations.AnnotationUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import velvitro.reader_kotlin.ui.reader.AnnotationsDeletionRepository
import timber.log.Timber

class ContentsViewModel(
    private val annotationsToBeDeletedRepository: AnnotationsDeletionRepository
) : ViewModel() {

    private val _contentsState = MutableStateFlow(ContentsState())
    val contentsState = _contentsState.asStateFlow()

    private val _bookmarksState = MutableStateFlow(AnnotationsState())
    val bookmarksState = _bookmarksState.asStateFlow()

    private val _annotationsState = MutableStateFlow(AnnotationsState())
    val annotationsState = _annotationsState.asStateFlow()

    /**
     * Remembers the last selected page, so onContentLoaded and onActionSelect act on it; it starts
     * at 0.
     */
    private var currentPage: Int = 0

    fun onInitContents() {
        annotationsToBeDeletedRepository.clear()
    }

    fun onContentLoaded(annotations: List<AnnotationUi>, bookmarks: List<AnnotationUi>) {
        _annotationsState.update { it.copy(annotations = annotations) }
        _bookmarksState.update { it.copy(annotations = bookmarks) }
        // Re-evaluates the toolbar against the new lists; for example, if page 1 is showing and
        // bookmarks become empty, select is turned off.
        onPageSelected(currentPage)
    }

    fun onPageSelected(currentPage: Int) {
        this.currentPage = currentPage
        // && binds tighter than ||. Page 0 never offers select, and pages 1 and 2 offer it only
        // when their list is non-empty. Any other index reaches the last branch with select on.
        if (currentPage == 1 && bookmarksState.value.annotations.isEmpty() ||
            currentPage == 2 && annotationsState.value.annotations.isEmpty()
        ) {
            _contentsState.value = ContentsState(
                selectActive = false,
                deleteActive = false
            )
        } else {
            if (currentPage == 0) {
                _contentsState.value = ContentsState(
                    selectActive = false,
                    deleteActive = false
                )
            } else {
                _contentsState.value = ContentsState(
                    selectActive = true,
                    deleteActive = false
                )
            }
        }
        // Changing page ends selection mode on both lists, but items already in the deletion
        // repository stay.
        _annotationsState.update { it.copy(selectionActive = false) }
        _bookmarksState.update { it.copy(selectionActive = false) }
    }

    /**
     * Swaps the select action for delete; on page 0 only the toolbar changes.
     */
    fun onActionSelect() {
        Timber.d("ContentsVIewModel onActionSelect")
        _contentsState.value = ContentsState(
            selectActive = false,
            deleteActive = true
        )
        if (currentPage == 1) {
            _bookmarksState.update { it.copy(selectionActive = true) }
        } else if (currentPage == 2) {
            _annotationsState.update { it.copy(selectionActive = true) }
        }
    }

    fun onAnnotationSelected(annotation: AnnotationUi, checked: Boolean) {
        if (checked) {
            annotationsToBeDeletedRepository.add(annotation)
        } else {
            annotationsToBeDeletedRepository.remove(annotation)
        }
    }

    /**
     * Holds one list and whether its items are shown for selection.
     */
    data class AnnotationsState(
        val annotations: List<AnnotationUi> = listOf(),
        val selectionActive: Boolean = false
    )

    data class ContentsState(
        val deleteActive: Boolean = false,
        val selectActive: Boolean = false
    )
}
