/*
 * Sends failures from loading filters to notifyNetworkError unchanged.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

internal suspend fun SearchViewModel.getFiltersErrorHandler(t: Throwable) =
    notifyNetworkError(t)
