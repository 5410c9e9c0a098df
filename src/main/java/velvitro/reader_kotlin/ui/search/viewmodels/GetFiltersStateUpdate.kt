/*
 * Sets isLoading; FiltersCollector clears it when the filters arrive.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.update

internal suspend fun SearchViewModel.getFiltersStateUpdate() =
    _uiState.update {
        it.copy(isLoading = true)
    }
