/*
 * Puts a new search entry, with double quotes removed, at the head of the current history and
 * saves the list through updateSearchHistory.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import searchdata.SearchHistoryItem

internal suspend fun SearchViewModel.addItemToHistory(
    text: String,
    title: String,
    language: String
) {

    val textModify = text.replace("\"", "")
    val newSearch = SearchHistoryItem(textModify, title, language)
    val result = _uiState.value.searchHistoryList.toMutableList()
    result.add(0, newSearch)

    // An empty text saves nothing; HistoryCollector writes the saved list back to the UI state.
    if (!(text.isEmpty())) {
        updateSearchHistory.execute(result).collect(HistoryCollector(this))
    }
}
