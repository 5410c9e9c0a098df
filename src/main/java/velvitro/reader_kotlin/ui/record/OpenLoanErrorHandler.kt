/*
 * Reacts to a failure while opening a loan by clearing the loan loading flag, logging the error,
 * and then either taking another route to open the loan or publishing an error state. An
 * OpenRecordError is sorted by its type: learning cases reopen the loan through a learning path,
 * and the mobile-data case either opens the loan directly or emits the loan as a question. Other
 * types become an OpenLoanError state, and any other throwable becomes an Unknown or Network error
 * depending on whether the device is online.
 */
package velvitro.reader_kotlin.ui.record

import kk.LoanRecord
import kk.OpenRecordErrorType
import velvitro.reader.domain.bookshelf.OpenRecordError
import timber.log.Timber

/**
 * Handles errors when opening a loan
 */
class OpenLoanErrorHandler(
    private val model: RecordDetailViewModel,
    private val loan: LoanRecord
) {
    suspend fun handle(error: Throwable) {
        model._isLoadingLoanInfo.value = false
        Timber.e(error)

        if (error is OpenRecordError) {
            when(error.errorType) {
                is OpenRecordErrorType.LearningRequired,
                is OpenRecordErrorType.LearningOptional -> {
                    // A null configuration counts as learning disabled, so the loan is then opened
                    // directly in learning mode.
                    if (model.configuration?.isLearningEnabled == true) {
                        if(loan.isHtml) {
                            model.onHtmlClicked(loan.url)
                        } else {
                            model.openURLLearning(loan)
                        }
                    } else {
                        model.openRecord(loan, learning = true)
                    }
                }
                OpenRecordErrorType.MobileData -> {
                    // While the player is running, the loan is opened without the mobile data
                    // check.
                    if (model.getPlayerIsRunning()) {
                        model.openLoanWithoutDataChecking(loan)
                    } else {
                        model._showQuestionDataMobileStreaming.emit(loan)
                    }
                }
                else -> model._errorState.value =
                    RecordDetailViewModel.ErrorState(
                        errorType = RecordDetailViewModel.ErrorType.OpenLoanError(error.errorType)
                    )
            }
        } else {
            if (model.networkUtils.isOnline) {
                model._errorState.value =
                    RecordDetailViewModel.ErrorState(
                        errorType = RecordDetailViewModel.ErrorType.OpenLoanError(OpenRecordErrorType.Unknown)
                    )
            } else {
                model._errorState.value =
                    RecordDetailViewModel.ErrorState(
                        errorType =
                        RecordDetailViewModel.ErrorType.OpenLoanError(OpenRecordErrorType.Network)
                    )
            }
        }
    }
}
