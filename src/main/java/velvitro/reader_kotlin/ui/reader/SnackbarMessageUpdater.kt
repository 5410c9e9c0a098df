/*
 * Sets the toast to the title of the reading-order link whose href equals the view model's loading
 * href, and keeps loading on only for fixed-layout or PDF content.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import timber.log.Timber
import org.readium.r2.shared.publication.Publication

/**
 * Updates snackbar message when page navigation finishes loading
 */
internal class SnackbarMessageUpdater(
    private val viewModel: ReaderViewModel,
    private val message: String
) {

    suspend operator fun invoke(collector: FlowCollector<Publication>) {
        viewModel._readerState.update { readerState ->
            Timber.d("Setting snakbar $message")
            // No publication, no matching link or an untitled link gives an empty toast, and the
            // message argument is only logged.
            readerState.copy(
                toast = viewModel.publicationState.value.publication?.readingOrder?.firstOrNull {
                    it.href == viewModel.loadingHref
                }?.title ?: "",
                loading = viewModel._readerState.value.isFixedOrPDF
            )
        }
    }
}
