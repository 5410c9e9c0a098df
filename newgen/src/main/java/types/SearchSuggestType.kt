package types

/** What a suggestion screen opens with; `code` is the argument it takes. */
enum class SearchSuggestType(val code: String) {
    SEARCH_SUGGEST("search_suggest"),
}
