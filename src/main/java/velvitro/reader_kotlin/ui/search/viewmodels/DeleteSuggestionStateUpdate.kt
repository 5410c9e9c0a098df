/*
 * Sets isLoading; DeleteSuggestionCollector clears it when the deletion result arrives.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.update

internal suspend fun SearchViewModel.deleteSuggestionStateUpdate() =
    _uiState.update {
        it.copy(isLoading = true)
    }
