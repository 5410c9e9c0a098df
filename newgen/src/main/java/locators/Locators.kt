package locators

import org.readium.r2.shared.publication.Locator

/** The same place: same resource, same position and progression, same highlighted text. */
fun Locator.matchesLocator(other: Locator): Boolean =
    href == other.href &&
        locations.position == other.locations.position &&
        locations.progression == other.locations.progression &&
        text.highlight == other.text.highlight
