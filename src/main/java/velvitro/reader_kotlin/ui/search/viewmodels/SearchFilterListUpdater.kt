/*
 * Collects search facets one at a time, upserting each as a UI filter into a caller-owned list,
 * then publishes a copy of that whole list to the view model's UI state with loading turned off.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import mappers.toSearchFilterUI
import velvitro.reader_kotlin.ui.search.domain.SearchFilterUI
import search.SearchFacet

class SearchFilterListUpdater(
    private val filters: MutableList<SearchFilterUI>,
    private val model: SearchViewModel
) :
    FlowCollector<SearchFacet> {
    override suspend fun emit(value: SearchFacet) {
        upsertFilter(value)
    }

    private suspend fun upsertFilter(value: SearchFacet) {
        val filterUi = value.toSearchFilterUI()
        // The label is the key: with [A, B], a new B replaces the old one at index 1 and keeps its
        // position, while a new C is appended.
        val indexOfSameFilter =
            filters.indexOfFirst { present -> present.label == filterUi.label }
        if (indexOfSameFilter != -1) {
            filters[indexOfSameFilter] = filterUi
        } else {
            filters.add(filterUi)
        }

        // The first element of the pair is kept; only the second is set to a copy of the shared list.
        model._uiState.update { uiStateAutoUpdate ->
            uiStateAutoUpdate.copy(
                isLoading = false,
                filterList = Pair(
                    uiStateAutoUpdate.filterList.first,
                    filters.toMutableList()
                )
            )
        }
    }

}
