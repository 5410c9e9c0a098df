/*
 * Collects lists of search suggestions and writes each one into the UI state, replacing the
 * previous suggestions wholesale; the atomic update leaves the other fields intact.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import search.SearchSuggestion

class SearchSuggestionsCollector(
    private val model: SearchViewModel,
) : FlowCollector<List<SearchSuggestion>> {
    override suspend fun emit(value: List<SearchSuggestion>) {
        updateSuggestions(value)
    }

    private suspend fun updateSuggestions(list: List<SearchSuggestion>) {
        model._uiState.update { state ->
            state.copy(
                searchSuggestions = list
            )
        }
    }

}
