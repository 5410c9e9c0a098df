/*
 * Sends failures from adding a suggestion to notifyNetworkError unchanged.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

internal suspend fun SearchViewModel.addSuggestionErrorHandler(t: Throwable) =
    notifyNetworkError(t)
