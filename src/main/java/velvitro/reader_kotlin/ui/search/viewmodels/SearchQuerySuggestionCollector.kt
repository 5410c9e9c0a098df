/*
 * Turns each debounced query string into a suggestion request for the currently selected search
 * type.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import suggestions.SearchSuggestionRequest

internal class SearchQuerySuggestionCollector(
    private val model: SearchViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        onQueryCollected(value)
    }

    /**
     * Rechecks the more-than-three-characters rule, so shorter strings yield Unit and send no
     * request.
     */
    suspend fun onQueryCollected(s: String) = if (s.length > 3) {
        val typeToSearch = model._uiState.value.selectedSearchTypeUi.type
        model.getSearchSuggestions(
            SearchSuggestionRequest(typeToSearch, s)
        )
    } else {
    }
}
