/*
 * On each emitted deletion result, removes the suggestion with the given query from the UI state
 * and republishes the list and its size, with isLoading false.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import searchdata.MarketplaceSuggestion

internal class DeleteSuggestionCollector(private val model: SearchViewModel, private val query: String) : FlowCollector<MarketplaceSuggestion> {

    override suspend fun emit(value: MarketplaceSuggestion) {
        val newSuggestionList = model._uiState.value.marketplaceSuggestions.toMutableList()
        // Only the first match is removed; with no match, first throws NoSuchElementException.
        newSuggestionList.remove(newSuggestionList.first { it.query == query })
        model._uiState.update { it.copy(isLoading = false, totalMarketplaceSuggestionsCount = newSuggestionList.size, marketplaceSuggestions = newSuggestionList) }
    }


}
