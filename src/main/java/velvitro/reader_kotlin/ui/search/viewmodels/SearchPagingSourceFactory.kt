/*
 * Builds a new SearchPagingSource on every invocation from model.getSearch, the result of
 * checkSaveSearch on the criteria and save flag, and showPurchaseBanner.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import androidx.paging.PagingSource
import search.SearchCriteria
import search.SearchPage

class SearchPagingSourceFactory(
    private val model: SearchViewModel,
    private val searchCriteria: SearchCriteria,
    private val saveSearch: Boolean,
) : () -> PagingSource<Int, SearchPage> {
    override fun invoke(): PagingSource<Int, SearchPage> {
        val pagingSource =
            SearchPagingSource(
                model.getSearch,
                model.checkSaveSearch(searchCriteria, saveSearch),
                model.showPurchaseBanner
            )
        // Each call overwrites the view model's current paging source with the newly built one.
        model.currentPagingSource = pagingSource
        return pagingSource
    }
}
