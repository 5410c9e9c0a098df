/*
 * Sends failures from deleting a suggestion to notifyNetworkError unchanged.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

internal suspend fun SearchViewModel.deleteSuggestionErrorHandler(t: Throwable) =
    notifyNetworkError(t)
