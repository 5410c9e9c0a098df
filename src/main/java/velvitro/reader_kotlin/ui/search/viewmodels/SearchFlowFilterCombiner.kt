/*
 * Optionally narrows a page of search results to those with a non-empty id, and returns the
 * PagingData unchanged when the flag is off.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import androidx.paging.PagingData
import androidx.paging.filter
import common.Holder
import search.SearchResult

class SearchFlowFilterCombiner {
    suspend fun combineFilterFlow(
        flowResultsByParam: PagingData<SearchResult>,
        searchQueryNotEmpty: Holder<Boolean>
    ): PagingData<SearchResult> {
        var flowResultFilteredWithMapper = flowResultsByParam
        // A null flag counts as off.
        if (searchQueryNotEmpty.value == true) {
            flowResultFilteredWithMapper = flowResultsByParam.filter(SearchQueryNotEmptyCheck())
        }
        return flowResultFilteredWithMapper
    }

}
