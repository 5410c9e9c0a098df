/*
 * Maps each emitted filter pair into UI models and stores it as homeFilter, clearing isLoading.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import filterdata.FilterOption
import homefilterdata.FilterItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import mappers.toFilterOptionUI
import mappers.toHomeFilterUI

internal class FiltersCollector(private val model: SearchViewModel) : FlowCollector<Pair<FilterItem?, List<FilterOption>>> {
    override suspend fun emit(value: Pair<FilterItem?, List<FilterOption>>) {
            // A null FilterItem becomes a null first element, and each FilterOption is converted
            // in order, so an empty option list stays empty.
            model._uiState.update {
                it.copy(
                    isLoading = false,
                    homeFilter = Pair(value.first?.toHomeFilterUI(), value.second.map { filterResponse ->
                        filterResponse.toFilterOptionUI()
                    })
                )
            }

    }

}
