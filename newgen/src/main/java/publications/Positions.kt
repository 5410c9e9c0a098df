package publications

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** The publication's positions, or null when it has none. */
suspend fun Publication.loadPositions(): List<Locator>? = positions().ifEmpty { null }
