/*
 * Empties the UI state's search history list each time a Unit is emitted, and keeps every other
 * field of the state as it was.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SearchResultsClearCollector(
    private val model: SearchViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        clearResults(value)
    }

    private suspend fun clearResults(value: Unit) {
        model._uiState.update { state ->
            state.copy(
                searchHistoryList = emptyList()
            )
        }
    }

}
