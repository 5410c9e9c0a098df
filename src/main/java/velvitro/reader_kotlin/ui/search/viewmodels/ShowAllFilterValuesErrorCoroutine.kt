package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import response.FilterValuesResponse

internal class ShowAllFilterValuesErrorCoroutine(
    private val model: SearchViewModel,
) {
    /**
     * Clears the loader flag, as ShowAllFilterValuesCollector does on success, and reports the error.
     */
    suspend operator fun invoke(
        collector: FlowCollector<FilterValuesResponse>,
        error: Throwable,
    ) {
        model._uiState.update { it.copy(showFilterLoader = false) }
        model.notifyNetworkError(error)
    }
}
