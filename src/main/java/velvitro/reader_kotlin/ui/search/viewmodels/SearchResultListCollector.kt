/*
 * Collects lists of search history items and stores each one as the UI state's search history
 * list, replacing the previous list; the copy keeps all other state fields.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import history.SearchHistoryItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SearchResultListCollector(
    private val model: SearchViewModel,
) : FlowCollector<List<SearchHistoryItem>> {
    override suspend fun emit(value: List<SearchHistoryItem>) {
        updateResultList(value)
    }

    private suspend fun updateResultList(list: List<SearchHistoryItem>) {
        model._uiState.update { state ->
            state.copy(
                searchHistoryList = list
            )
        }
    }

}
