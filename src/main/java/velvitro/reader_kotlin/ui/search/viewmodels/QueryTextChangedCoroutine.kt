/*
 * Feeds trimmed query text into a debounced suggestion pipeline, creating and collecting that
 * pipeline on first use, or clears suggestions when the input is short.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

internal class QueryTextChangedCoroutine(
    private val query: String,
    private val model: SearchViewModel,
) {
    suspend operator fun invoke() {
        val s = query.trim()
        if (s.length > 3) {
            if (model.searchQueryState == null) {
                model.searchQueryState = MutableStateFlow(s)
                // Collecting a StateFlow suspends here for as long as the flow is collected, so
                // the assignment below only runs on later calls, which find the flow already
                // created.
                model.searchQueryState?.debounce(500)
                    ?.distinctUntilChanged()
                    ?.collect(SearchQuerySuggestionCollector(model))
            }
            model.searchQueryState?.value = s
        } else {
            model.onCleanSearchSuggestions()
        }
    }
}
