package pdfreader

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import publications.loadPositions as positionsOf

/** The PDF's pages as positions, or null when it has none. */
suspend fun loadPositions(publication: Publication): List<Locator>? = publication.positionsOf()
