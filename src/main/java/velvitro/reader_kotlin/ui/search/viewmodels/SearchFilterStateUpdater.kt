/*
 * Runs once for each loaded search page through PagingData.flatMap and returns that page's
 * results. As a side effect, it writes the page's facets to the UI state: the format facet's
 * values become the criteria's format filters, stored alongside the total count, the mapped
 * filters and the applied filters, with facets shown.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.update
import mappers.toSearchFilterUI
import search.SearchCriteria
import search.SearchPage
import search.SearchResult

class SearchFilterStateUpdater(
    private val model: SearchViewModel,
    private val searchCriteria: SearchCriteria,
) : suspend (SearchPage) -> Iterable<SearchResult> {
    override suspend fun invoke(value: SearchPage): Iterable<SearchResult> {
        val filters = value.facets.map { filter -> filter.toSearchFilterUI() }
        model.updateFormatFilters(
            filters.find { it.name == model.getFacetNames.formatFacetName() }?.values
        )
        val formatValues =
            filters.find { it.name == model.getFacetNames.formatFacetName() }?.values
        model._uiState.update { state ->
            state.copy(
                searchCriteria = searchCriteria.copy(
                    formatFilters = model.updateFormatFilters(formatValues)
                ),
                searchTotalResults = value.totalResults,
                activeSearchFilterListAvailable = filters,
                currentFiltersApplied = model.updateCurrentFiltersApplied(value.facets),
                showFacets = true
            )
        }

        // A page with null results yields no items instead of failing.
        return value.results ?: emptyList()
    }

}
