/*
 * Replaces the marketplace suggestions in the UI state with each emitted list and sets the total
 * count to that list's size.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import searchdata.MarketplaceSuggestion

internal class MarketplaceSuggestionsCollector(private val model: SearchViewModel) : FlowCollector<List<MarketplaceSuggestion>> {

    override suspend fun emit(value: List<MarketplaceSuggestion>) {
        // isLoading is not touched here, unlike in SuggestionCollector.
        model._uiState.update {
            it.copy(
                totalMarketplaceSuggestionsCount = value.size,
                marketplaceSuggestions = value
            )
        }
    }


}
