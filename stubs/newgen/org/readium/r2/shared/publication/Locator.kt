/* Stand-in for the Readium Kotlin toolkit 2.x (readium-shared, org.readium.r2.shared.publication.Locator). */
package org.readium.r2.shared.publication

/** A place in a publication: the resource, how far into it and into the book, the text around it. */
data class Locator(
    val href: String,
    val type: String,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text(),
) {
    data class Locations(
        val fragments: List<String> = emptyList(),
        val progression: Double? = null,
        val position: Int? = null,
        val totalProgression: Double? = null,
        val otherLocations: Map<String, Any> = emptyMap(),
    )

    data class Text(
        val before: String? = null,
        val highlight: String? = null,
        val after: String? = null,
    )
}

/** Locators found together, such as one page of search results. */
data class LocatorCollection(
    val locators: List<Locator> = emptyList(),
)
