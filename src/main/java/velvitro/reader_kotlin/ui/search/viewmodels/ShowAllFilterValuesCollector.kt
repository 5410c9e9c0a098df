/*
 * Handles a loaded filter-values response by hiding the loader, mapping the response to UI form
 * and publishing it as a one-shot event.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import event.Event

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import mapper.toSearchFilterUi

import response.FilterValuesResponse

internal class ShowAllFilterValuesCollector(
    private val model: SearchViewModel,
) : FlowCollector<FilterValuesResponse> {
    override suspend fun emit(value: FilterValuesResponse) {
        onFilterValuesLoaded(value)
    }

    suspend fun onFilterValuesLoaded(e: FilterValuesResponse) {
        model._uiState.update { it.copy(showFilterLoader = false) }
        // Stored on the model first, so the event built below reads a non-null value.
        model.filterToSearch = e.toSearchFilterUi()
        model._onShowAllFilterValues.value = Event(model.filterToSearch!!)
    }
}
