/*
 * Loads the patron's holds by offset for Paging and wraps hold checkout. Each page starts where
 * the previous page's items ended.
 */
package holdusecases

import androidx.paging.PagingSource
import androidx.paging.PagingState
import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import library.CheckoutLoan
import library.Hold
import remote.DataSource

/** The patron's holds, a page at a time (offset and limit); an empty page ends the list. */
class HoldsPagingSource(private val dataSource: DataSource) : PagingSource<Int, Hold>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Hold> {
        // The first load has no key and starts at offset 0.
        val offset = params.key ?: 0
        return try {
            val holds = dataSource.getHolds(offset, params.loadSize)
            // With loadSize 20, offset 40 gives prevKey 20 and, after 20 holds, nextKey 60; offset
            // 0 has no previous page.
            LoadResult.Page(
                data = holds,
                prevKey = if (offset == 0) null else maxOf(0, offset - params.loadSize),
                nextKey = if (holds.isEmpty()) null else offset + holds.size
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /**
     * A refresh always starts again from offset 0.
     */
    override fun getRefreshKey(state: PagingState<Int, Hold>): Int? = null
}

class GetHoldsUseCase(private val dataSource: DataSource) {
    /**
     * A fresh source for each call, since Paging cannot reuse an invalidated source.
     */
    operator fun invoke(): HoldsPagingSource = HoldsPagingSource(dataSource)
}

/** Checks out a hold that has become available, for the signed-in patron. */
class CheckoutHoldUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    operator fun invoke(hold: Hold): Flow<CheckoutLoan> =
        flow { emit(dataSource.checkoutLoan(hold.recordId, null, preferences.patronId())) }
}
