/*
 * Reports a failure from the search suggestions flow by passing the throwable to the view model's
 * network-error notification.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import search.SearchSuggestion

class SearchSuggestionsErrorHandler(
    private val model: SearchViewModel,
) {
    suspend fun handleSuggestionError(
        collector: FlowCollector<List<SearchSuggestion>>,
        throwable: Throwable
    ) {
        model.notifyNetworkError(throwable)
    }

}
