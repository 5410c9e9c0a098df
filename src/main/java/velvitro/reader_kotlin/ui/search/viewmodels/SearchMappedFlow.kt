/*
 * Turns a flow of paged search pages into a flow of paged search results. Each collect wraps the
 * downstream collector in a SearchMappedFlowCollector, so page mapping and UI-state updates run
 * only while the flow is being collected.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import search.SearchCriteria
import search.SearchPage
import search.SearchResult

class SearchMappedFlow(
    private val flow: Flow<PagingData<SearchPage>>,
    private val model: SearchViewModel,
    private val searchCriteria: SearchCriteria,
) : Flow<PagingData<SearchResult>> {
    override suspend fun collect(collector: FlowCollector<PagingData<SearchResult>>) {
        flow.collect(
            collector = SearchMappedFlowCollector<Any?>(
                collector = collector,
                model = model,
                searchCriteria = searchCriteria
            )
        )
    }

}
