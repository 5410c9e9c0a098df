package extensions

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import publications.loadPositions

/** The publication's positions, or null when it has none. */
suspend fun Publication.positions(): List<Locator>? = loadPositions()

/** The publication's positions, or null when it has none. */
suspend fun Publication.positionLocators(): List<Locator>? = loadPositions()
