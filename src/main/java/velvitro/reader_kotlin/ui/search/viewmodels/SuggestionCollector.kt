/*
 * Appends each emitted suggestion to the current list, sorts it with SuggestionComparator, and
 * publishes it with the count raised by one.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import searchdata.MarketplaceSuggestion

internal class SuggestionCollector(private val model: SearchViewModel) : FlowCollector<MarketplaceSuggestion> {
    override suspend fun emit(value: MarketplaceSuggestion) {
        // Reads marketplaceSuggestions, the same list written below.
        val resultSuggestionsList = model._uiState.value.marketplaceSuggestions.toMutableList()
        resultSuggestionsList.add(value)
        if (resultSuggestionsList.size > 1)
          resultSuggestionsList.sortWith(SuggestionComparator())

        // A null count stays null because plus runs only through the safe call; otherwise a count
        // of 3 becomes 4.
        model._uiState.update { it.copy(isLoading = false, totalMarketplaceSuggestionsCount = it.totalMarketplaceSuggestionsCount?.plus(1), marketplaceSuggestions = resultSuggestionsList) }
    }

}
