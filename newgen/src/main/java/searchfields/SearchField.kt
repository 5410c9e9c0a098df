package searchfields

/** A field a search can be narrowed by; [param] is its name in the search query. */
enum class SearchField(val param: String) { AUTHOR("author") }
