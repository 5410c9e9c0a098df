package searchmodel

import filtermodel.SearchFilter

/** A search to run: its text and the filter it is narrowed by. */
data class SearchQuery(val query: String = "", val filters: SearchFilter? = null)

/** The search categories a record's tags lead to; [key] is the filter's field. */
enum class FilterCategory(val key: String) {
    UseType("useType"), Subject("subject")
}
