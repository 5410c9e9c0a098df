/*
 * Predicate for paging filters that keeps only search results whose id is non-empty.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import search.SearchResult

class SearchQueryNotEmptyCheck : suspend (SearchResult) -> Boolean {
    override suspend fun invoke(value: SearchResult): Boolean {
        return value.id.isNotEmpty()
    }

}
