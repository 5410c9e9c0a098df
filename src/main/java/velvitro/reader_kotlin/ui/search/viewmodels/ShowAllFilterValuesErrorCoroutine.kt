package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import response.FilterValuesResponse

internal class ShowAllFilterValuesErrorCoroutine(
    private val model: SearchViewModel,
) {
    /**
     * Only reports the error. The loader flag is left unchanged here.
     */
    suspend operator fun invoke(
        collector: FlowCollector<FilterValuesResponse>,
        error: Throwable,
    ) {
        model.notifyNetworkError(error)
    }
}
