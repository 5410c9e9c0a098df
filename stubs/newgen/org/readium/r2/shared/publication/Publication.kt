/* Stand-in for the Readium Kotlin toolkit 2.x (readium-shared, org.readium.r2.shared.publication.Publication):
 * a plain publication over resources read as text, without the streamer, fetcher or services. */
package org.readium.r2.shared.publication

import org.readium.r2.shared.util.Language

/**
 * An opened book: its reading order, other resources and table of contents, and the text of each
 * resource (`readText`, null when a resource has no text, as a PDF page), which search reads.
 */
class Publication(
    val metadata: Metadata,
    val readingOrder: List<Link>,
    val resources: List<Link> = emptyList(),
    val tableOfContents: List<Link> = emptyList(),
    private val readText: (Link) -> String? = { null },
) {
    data class Metadata(val title: String? = null, val language: Language? = null)

    /** A kind of publication a publication may conform to. */
    data class Profile(val uri: String) {
        companion object {
            val EPUB = Profile("https://readium.org/webpub-manifest/profiles/epub")
            val PDF = Profile("https://readium.org/webpub-manifest/profiles/pdf")
        }
    }

    /** Whether the publication is of [profile]: a PDF when its reading order is PDF files only. */
    fun conformsTo(profile: Profile): Boolean {
        if (readingOrder.isEmpty()) return false
        // Any other profile gives false in this stub, where the toolkit also accepts a profile the
        // publication declares. PDF and EPUB are judged only from the reading order's media types.
        return when (profile) {
            Profile.PDF -> readingOrder.all { it.type == "application/pdf" }
            Profile.EPUB -> readingOrder.all { it.type == "application/xhtml+xml" || it.type == "text/html" }
            else -> false
        }
    }

    /** The text of a resource of the reading order, or null. */
    fun textOf(link: Link): String? = readText(link)

    /** One position a resource of the reading order, numbered from 1, spread over the book. */
    suspend fun positions(): List<Locator> = readingOrder.mapIndexed { index, link ->
        Locator(
            href = link.href,
            type = link.type ?: "",
            title = link.title,
            locations = Locator.Locations(
                progression = 0.0,
                position = index + 1,
                totalProgression = index.toDouble() / readingOrder.size,
            ),
        )
    }

    /** The start of the resource a link points at (its fragment kept), or null if none of the book's. */
    fun locatorFromLink(link: Link): Locator? {
        val href = link.href.substringBefore('#')
        val fragment = link.href.substringAfter('#', "")
        val resource = (readingOrder + resources).firstOrNull { it.href == href } ?: return null
        // A resource with no type still gives a locator here, with an empty type, where the
        // toolkit gives null.
        return Locator(
            href = resource.href,
            type = resource.type ?: link.type ?: "",
            title = link.title ?: resource.title,
            locations = Locator.Locations(
                fragments = if (fragment.isEmpty()) emptyList() else listOf(fragment),
                progression = if (fragment.isEmpty()) 0.0 else null,
            ),
        )
    }
}
