/*
 * Sets isLoading; SuggestionCollector clears it when the added suggestion arrives.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.update

internal suspend fun SearchViewModel.addSuggestionStateUpdate() =
    _uiState.update {
        it.copy(isLoading = true)
    }
