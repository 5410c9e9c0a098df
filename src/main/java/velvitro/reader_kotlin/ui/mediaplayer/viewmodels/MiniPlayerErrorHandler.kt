/*
 * Handles errors from a LoanRecord flow by writing them into the view model state; nothing is ever
 * emitted to the collector.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import entities.LoanRecord
import entities.OpenState
import errors.ErrorType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import velvitro.reader.domain.bookshelf.OpenRecordError

internal class MiniPlayerErrorHandler(private val model: MediaPlayerViewModel) {

    suspend operator fun invoke(collector: FlowCollector<in LoanRecord>, error: Throwable) {
        // Only an open-record error in the Downloading state clears loading with the
        // media-downloading error; any other throwable shows the generic error.
        if (error is OpenRecordError && error.state is OpenState.Downloading) {
            model._state.update { it.copy(isLoading = false, errorType = ErrorType.MEDIA_DOWNLOADING) }
        } else {
            model.showError()
        }
    }
}
