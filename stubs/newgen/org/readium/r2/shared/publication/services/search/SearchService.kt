/* Stand-in for the Readium Kotlin toolkit 2.x (readium-shared, publication.services.search): text search
 * over the publication's resources in the 2.x shape, `publication.search(...)` giving a SearchTry. */
package org.readium.r2.shared.publication.services.search

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try

/** A failed search. */
class SearchError(message: String) : Exception(message)

typealias SearchTry<S> = Try<S, SearchError>

interface SearchService {
    /** How the query matches: case and diacritics, whole words, or the exact text. */
    data class Options(
        val caseSensitive: Boolean? = null,
        val diacriticSensitive: Boolean? = null,
        val wholeWord: Boolean? = null,
        val exact: Boolean? = null,
    )
}

/** The results of a search, one resource of the reading order a page. */
interface SearchIterator {
    /** The number of results, when known beforehand. */
    val resultCount: Int?

    /** The next page of results; null once every resource was searched. */
    suspend fun next(): SearchTry<LocatorCollection?>
}

/** Searches the publication's text for [query]; a blank query fails. */
suspend fun Publication.search(query: String, options: SearchService.Options? = null): SearchTry<SearchIterator> {
    // The toolkit hands the query to the publication's search service and fails when it has none.
    // This stub always searches the resources' text itself.
    if (query.isBlank()) return Try.failure(SearchError("Empty query"))
    return Try.success(TextSearchIterator(this, query, options ?: SearchService.Options()))
}

private class TextSearchIterator(
    private val publication: Publication,
    private val query: String,
    private val options: SearchService.Options,
) : SearchIterator {
    private var index = 0

    override val resultCount: Int? = null

    override suspend fun next(): SearchTry<LocatorCollection?> {
        while (index < publication.readingOrder.size) {
            val link = publication.readingOrder[index++]
            val text = publication.textOf(link) ?: continue
            val locators = find(link, text)
            if (locators.isNotEmpty()) return Try.success(LocatorCollection(locators))
        }
        return Try.success(null)
    }

    private fun find(link: Link, text: String): List<Locator> {
        // Only caseSensitive and wholeWord are read here, so diacriticSensitive has no effect,
        // unlike the toolkit's default search.
        val ignoreCase = options.caseSensitive != true
        val found = mutableListOf<Locator>()
        var start = text.indexOf(query, 0, ignoreCase)
        while (start >= 0) {
            val end = start + query.length
            if (options.wholeWord != true || isWordBoundary(text, start, end)) {
                found += Locator(
                    href = link.href,
                    type = link.type ?: "",
                    title = link.title,
                    locations = Locator.Locations(progression = start.toDouble() / text.length),
                    text = Locator.Text(
                        before = text.substring(maxOf(0, start - CONTEXT), start),
                        highlight = text.substring(start, end),
                        after = text.substring(end, minOf(text.length, end + CONTEXT)),
                    ),
                )
            }
            start = text.indexOf(query, end, ignoreCase)
        }
        return found
    }

    private fun isWordBoundary(text: String, start: Int, end: Int) =
        (start == 0 || !text[start - 1].isLetterOrDigit()) && (end == text.length || !text[end].isLetterOrDigit())

    companion object {
        const val CONTEXT = 50
    }
}
