/*
 * Deletes a bookmark through the view model and, on each value the deletion flow emits, publishes
 * a copy of the list without the entry at index.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import entities.Bookmark
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DeleteBookmarkJob(
    private val bookmarks: List<Bookmark>,
    private val index: Int,
    private val model: MediaPlayerViewModel,
    private val bookmark: Bookmark
) {
    suspend fun run() {
        val mutableList = bookmarks.toMutableList()
        // removeAt throws if index is outside the list, before any deletion starts.
        mutableList.removeAt(index)
        model.deleteBookmark(bookmark).collect(object : FlowCollector<Int> {
            override suspend fun emit(value: Int) {
                model._bookmarksState.update { current -> current.copy(bookmarks = mutableList) }
            }
        })
    }
}
