/*
 * Each load asks GetSearch for one page at the key's offset, passes the total and facets to
 * onResultsLoaded, and turns the records into a page whose keys are offsets.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.CancellationException
import search.SearchCriteria
import search.SearchFacet
import search.SearchRecord
import usecases.GetSearch

/**
 * The search results page by page, keyed by offset. Each loaded page reports the total and the
 * facets of the results; a failed load reports its error and ends the list with it.
 */
class SearchPagingSource(
    private val getSearch: GetSearch,
    private val searchCriteria: SearchCriteria,
    private val onResultsLoaded: (Int, List<SearchFacet>) -> Unit,
    private val onError: (Throwable) -> Unit,
) : PagingSource<Int, SearchRecord>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SearchRecord> {
        val offset = params.key ?: 0
        return try {
            val page = getSearch(searchCriteria, offset, params.loadSize)
            onResultsLoaded(page.total, page.facets)
            // The next key counts the records actually returned: a total of 45, offset 40 and 5
            // records give 45, which ends the list, as an empty page also does.
            val next = offset + page.records.size
            LoadResult.Page(
                data = page.records,
                prevKey = if (offset == 0) null else maxOf(0, offset - params.loadSize),
                nextKey = if (page.records.isEmpty() || next >= page.total) null else next
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the load stays a cancellation instead of becoming an
            // error page.
            throw e
        } catch (e: Exception) {
            onError(e)
            LoadResult.Error(e)
        }
    }

    /**
     * With a null refresh key, a refresh starts again from offset 0.
     */
    override fun getRefreshKey(state: PagingState<Int, SearchRecord>): Int? = null
}
