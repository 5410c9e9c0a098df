/*
 * Turns the filter loader flag on, and ShowAllFilterValuesCollector or the error path later turns
 * it off.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.update

internal class ShowAllFilterValuesCoroutine(
    private val model: SearchViewModel,
) {
    suspend fun run() {
        model._uiState.update {
            it.copy(showFilterLoader = true)
        }
    }
}
