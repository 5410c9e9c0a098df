/*
 * Turns search links into typed parameters and back. Facets and queries both parse from their
 * query-parameter text and give that text back: "genre:novel;lang:es" makes two facets and joins
 * again to the same text.
 */
package params

/**
 * The parts of a catalogue search: the applied facets and the query. Each one has its query
 * parameter form (`facets=…`, `query=…`), the one a search link carries and the search call sends.
 */
sealed interface SearchParam

/** One applied facet value: the facet's key, the value's key and its shown name. */
data class Facet(
    val key: String,
    val keyValue: String,
    val value: String,
    val logo: String = "",
    val shouldAddLogo: Boolean = false,
) : SearchParam

/** The applied facets; as a query parameter `key:keyValue` pairs joined by `;`. */
data class Facets(val facets: List<Facet>) {
    fun toQueryParam(): String = facets.joinToString(FACET_SEPARATOR) { "${it.key}$PAIR_SEPARATOR${it.keyValue}" }

    companion object {
        private const val FACET_SEPARATOR = ";"
        private const val PAIR_SEPARATOR = ":"

        /** Null when no pair is well formed. */
        fun fromQueryParam(param: String): Facets? = param.split(FACET_SEPARATOR)
            .mapNotNull { pair ->
                val parts = pair.split(PAIR_SEPARATOR, limit = 2)
                // Only the key must be non-empty: "a:" keeps an empty value, ":b" is dropped, and
                // "a:b:c" splits at the first colon into a and b:c. The shown name is the value
                // key, because the text carries no name.
                if (parts.size == 2 && parts[0].isNotEmpty()) Facet(parts[0], parts[1], parts[1]) else null
            }
            .takeIf { it.isNotEmpty() }
            ?.let { Facets(it) }
    }
}

/** The query of a search: a text searched in one field, or a home filter's criteria. */
sealed class Query : SearchParam {
    abstract val value: String?

    companion object {
        /** `type:text` is a text query in that field; a value with no type searches all fields. */
        fun fromQueryParam(param: String): Query? {
            if (param.isEmpty()) return null
            val parts = param.split(":", limit = 2)
            // "title:dune" gives field title and text dune, and "dune" searches all fields; no
            // text ever parses to a HomeFilterQuery.
            return if (parts.size == 2) TextQuery(parts[0], parts[1]) else TextQuery("", param)
        }
    }
}

data class TextQuery(val type: String, val query: String) : Query() {
    override val value: String? get() = if (type.isEmpty()) query else "$type:$query"
}

/** A home filter (its id) with the criteria of the chosen level. */
data class HomeFilterQuery(val id: String, val criteria: List<String>) : Query() {
    /**
     * Criteria a and b under id f give "f:a,b".
     */
    override val value: String? get() = "$id:${criteria.joinToString(",")}"
}
