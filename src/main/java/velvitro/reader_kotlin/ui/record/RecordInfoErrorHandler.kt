/*
 * Logs a failed record info load, clears its loading flag and publishes a generic record error
 * state.
 */
package velvitro.reader_kotlin.ui.record

import timber.log.Timber

/**
 * Handles record info errors
 */
class RecordInfoErrorHandler(private val model: RecordDetailViewModel) {
    fun handle(error: Throwable) {
        Timber.e(error)
        model._isLoadingRecordInfo.value = false
        model._errorState.value =
            RecordDetailViewModel.ErrorState(
                errorType = RecordDetailViewModel.ErrorType.RecordError
            )
    }
}
