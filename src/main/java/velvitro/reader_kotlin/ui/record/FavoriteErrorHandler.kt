/*
 * Handles a failed favorite flow by inverting the menu's favorite flag and publishing an
 * UnknownError state that carries the error's message.
 */
package velvitro.reader_kotlin.ui.record

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import timber.log.Timber

class FavoriteErrorHandler(private val model: RecordDetailViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<Boolean>,
        error: Throwable
    ) {
        model._menuState.update { currentState ->
            currentState.copy(
                isFavorite = !currentState.isFavorite
            )
        }

        Timber.d("Record on error favorite: ${model.menuState.value.isFavorite}")
        // The message falls back from localizedMessage to message, then to an empty string.
        model._errorState.value =
            RecordDetailViewModel.ErrorState(
                RecordDetailViewModel.ErrorType.UnknownError(error.localizedMessage ?: error.message ?: "")
            )
    }
}
