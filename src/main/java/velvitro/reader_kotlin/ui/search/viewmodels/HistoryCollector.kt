/*
 * Replaces the search history in the UI state with each list the history update emits.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import searchdata.SearchHistoryItem

internal class HistoryCollector(private val model: SearchViewModel) : FlowCollector<List<SearchHistoryItem>> {
    override suspend fun emit(value: List<SearchHistoryItem>) {
            // The list is stored whole, and isLoading is left as it was.
            model._uiState.update {
                it.copy(
                    searchHistoryList = value
                )
            }
    }

}
