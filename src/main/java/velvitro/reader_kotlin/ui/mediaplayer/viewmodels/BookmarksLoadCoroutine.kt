/*
 * Only sets isLoading to true; it fetches nothing itself.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.update

internal suspend fun loadBookmarks(model: MediaPlayerViewModel) {
	model._state.update { it.copy(isLoading = true) }
}
