/* Stand-in for the Readium Kotlin toolkit 2.x (readium-shared, org.readium.r2.shared.publication.Link). */
package org.readium.r2.shared.publication

/** A resource of a publication, or an entry of its table of contents with its sub-entries. */
data class Link(
    val href: String,
    val type: String? = null,
    val title: String? = null,
    val children: List<Link> = emptyList(),
)
