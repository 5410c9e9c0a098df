/*
 * Re-emits each PagingData of search pages as PagingData of results, flattened by a
 * SearchFilterStateUpdater that also refreshes the UI state for every page.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import androidx.paging.PagingData
import androidx.paging.flatMap
import kotlinx.coroutines.flow.FlowCollector
import search.SearchCriteria
import search.SearchPage
import search.SearchResult

class SearchMappedFlowCollector<T>(
    private val collector: FlowCollector<PagingData<SearchResult>>,
    private val model: SearchViewModel,
    private val searchCriteria: SearchCriteria,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked for the element type; a value that is not PagingData throws
        // ClassCastException here.
        val flowResultsByParamWithUIFilterUpdated =
            (value as PagingData<SearchPage>).flatMap(
                SearchFilterStateUpdater(
                    model = model,
                    searchCriteria = searchCriteria
                )
            )
        collector.emit(flowResultsByParamWithUIFilterUpdated)
    }
}
