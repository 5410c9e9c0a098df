/*
 * Drops one filter value from the search UI state whenever the watched flow emits.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import filter.FilterValue

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FilterRemovalCollector(
    private val model: SearchViewModel,
    private val list: List<FilterValue>,
    private val filter: FilterValue,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        removeFilterFromState(value)
    }

    suspend fun removeFilterFromState(unit: Unit) {
        model._uiState.update {
            // Matches by id, so every entry sharing that id is removed, and it starts from the
            // captured list rather than the state's current filterValues.
            it.copy(filterValues = list.filter { it.id != filter.id })
        }
    }
}
