/*
 * Sets the view model's UI state to loading when invoked with the facet collector;
 * SearchFilterListUpdater turns the flag off when it publishes a facet.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import search.SearchFacet

class SearchFilterLoadingStarter(
    private val model: SearchViewModel,
) : suspend (FlowCollector<SearchFacet>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SearchFacet>) {
        model._uiState.update { state ->
            state.copy(
                isLoading = true
            )
        }
    }

}
