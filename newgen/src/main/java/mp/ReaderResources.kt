/*
 * A lock-guarded map from loan id to open publication, shared by the code that opens and closes
 * the reader; a second keep for the same id replaces the first.
 */
package mp

import org.readium.r2.shared.publication.Publication

/** The publications the reader has open, by loan id, until the reader lets them go. */
object ReaderResources {
    private val open = mutableMapOf<String, Publication>()

    @Synchronized
    fun keep(loanId: String, publication: Publication) {
        open[loanId] = publication
    }

    @Synchronized
    fun get(loanId: String): Publication? = open[loanId]

    /** Lets go of the loan's publication; nothing for a null id. */
    @Synchronized
    fun release(loanId: String?) {
        if (loanId != null) open.remove(loanId)
    }
}
