/*
 * Turns a failed vote into an unknown error state that carries the exception's message, and clears
 * the updatable info loading flag.
 */
package velvitro.reader_kotlin.ui.record

/**
 * Handles voting errors
 */
class VoteErrorHandler(private val model: RecordDetailViewModel) {
    fun handle(error: Throwable) {
        model._isLoadingUpdatableInfo.value = false
        // The message falls back from the localized message to the plain message and then to an
        // empty string.
        model._errorState.value =
            RecordDetailViewModel.ErrorState(
                errorType = RecordDetailViewModel.ErrorType.UnknownError(
                    error.localizedMessage ?: error.message ?: ""
                )
            )
    }
}
