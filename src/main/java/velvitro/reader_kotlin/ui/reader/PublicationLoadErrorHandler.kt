/*
 * Ends loading and raises the empty-locations error only when the publication flow fails with an
 * IOException. Any other error leaves the state unchanged, and the collector argument is never
 * used.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.readium.r2.shared.publication.Publication
import java.io.IOException

/**
 * Error handler for publication load failure
 */
internal class PublicationLoadErrorHandler(
    private val viewModel: ReaderViewModel
) {

    suspend operator fun invoke(collector: FlowCollector<Publication>, error: Throwable) {
        if (error is IOException) {
            viewModel._readerState.update { readerState ->
                readerState.copy(
                    loading = false,
                    emptyLocationsError = true
                )
            }
        }
    }
}
