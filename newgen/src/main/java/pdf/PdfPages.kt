package pdf

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** The pages of a PDF publication, one position each. */
suspend fun getPdfPages(publication: Publication): List<Locator> = publication.positions()
