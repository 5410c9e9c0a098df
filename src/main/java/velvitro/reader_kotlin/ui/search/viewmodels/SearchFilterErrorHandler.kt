/*
 * Reports a failure raised while search facets are collected by passing the throwable to the view
 * model's network-error notification.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import search.SearchFacet

class SearchFilterErrorHandler(
    private val model: SearchViewModel,
) {
    suspend fun handleFilterError(
        collector: FlowCollector<SearchFacet>,
        throwable: Throwable
    ) {
        model.notifyNetworkError(throwable)
    }

}
