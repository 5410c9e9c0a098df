/*
 * Loads one page of a record's RSS items from the repository for each request, with the key as the
 * offset of the page's first item.
 */
package velvitro.reader_kotlin.ui.record

import androidx.paging.PagingSource
import androidx.paging.PagingState
import model.RSSItem
import repository.RSSRepository

/** A record's RSS episodes, a page at a time (offset and limit); a short page ends the list. */
class RSSPagingSource(
    private val repository: RSSRepository,
    private val recordId: String,
) : PagingSource<Int, RSSItem>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, RSSItem> {
        val offset = params.key ?: 0
        return try {
            val items = repository.getRssItems(recordId, params.loadSize, offset)
            // From offset 40 with loadSize 20, the previous page starts at 20, never below 0;
            // twenty items at offset 0 give a next key of 20, while twelve items end the list.
            LoadResult.Page(
                data = items,
                prevKey = if (offset == 0) null else maxOf(0, offset - params.loadSize),
                nextKey = if (items.size < params.loadSize) null else offset + items.size
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /**
     * With a null refresh key, a refresh loads again from offset 0.
     */
    override fun getRefreshKey(state: PagingState<Int, RSSItem>): Int? = null
}
