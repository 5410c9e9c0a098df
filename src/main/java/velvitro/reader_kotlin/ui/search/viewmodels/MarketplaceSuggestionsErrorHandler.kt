package velvitro.reader_kotlin.ui.search.viewmodels

/**
 * Suggestion-list failures are reported as network errors.
 */
internal suspend fun SearchViewModel.marketplaceSuggestionsErrorHandler(t: Throwable) =
    notifyNetworkError(t)
