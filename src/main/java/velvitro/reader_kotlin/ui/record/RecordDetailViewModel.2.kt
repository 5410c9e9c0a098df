package velvitro.reader_kotlin.ui.record

import records.LoanResult
import records.RecordUpdate
import loans.HtmlLink
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import velvitro.reader.utils.network.exceptions.ResponseException
import screens.Screen
import holds.ItemAction

class RecordDetailViewModel : BaseViewModel() {
    private fun holdPhysicalErrorHandler(error: Throwable) {
        _errorState.value = ErrorState(
            GenericError(message = error.localizedMessage.orEmpty())
        )
    }

    private fun previewErrorHandler(error: Throwable) {
        _isLoadingRecordInfo.value = false
        // Falls back from localizedMessage to message to an empty string, so GenericError never
        // receives null.
        val errorMessage = error.localizedMessage ?: error.message ?: ""
        _errorState.value = ErrorState(GenericError(errorMessage))
    }

    private suspend fun onHtmlClickedCoroutine(url: String?) {
        // A null url returns silently, with no error state and no navigation.
        url ?: return
        getHTMLUrlUseCase.execute(url)
            .catch { error ->
                val errorMessage = error.localizedMessage ?: error.message ?: ""
                _errorState.value = ErrorState(GenericError(message = errorMessage))
            }
            .collect(object : FlowCollector<String> {
                override suspend fun emit(value: String) {
                    collectHtmlUrl(value)
                }
            })
    }

    private fun collectHtmlUrl(html: String?) {
        val htmlUrl = html.orEmpty()
        // Reuses the existing link with only its url replaced, or creates one. When loanRecord is
        // null nothing is assigned and nothing is opened.
        recordInfo.loanRecord?.htmlLink = recordInfo.loanRecord?.htmlLink?.copy(url = htmlUrl)
            ?: HtmlLink(htmlUrl)
        recordInfo.loanRecord?.let {
            openRecord(it, false)
        }
    }

    private suspend fun takeLoanCoroutine(format: String?, specialLoanOptions: String?) {
        // An explicit format wins. Otherwise the greatest entry of record.formats by natural
        // ordering is used, or null when the record has no formats.
        val defaultFormat = format ?: if (record.formats.isNotEmpty()) {
            record.formats.maxOrNull()
        } else {
            null
        }
        // Cleared again either in the catch block or in collectLoanResult, so the loading flag
        // never stays set after the flow ends.
        _isLoadingRecordInfo.value = true
        checkoutLoanUseCase.execute(
            recordId,
            defaultFormat,
            specialLoanOptions,
            Screen.RECORD_SCREEN.toString()
        )
            .catch { error ->
                _isLoadingRecordInfo.value = false
                // Order matters: the time-between-loans check runs first, and its type string must
                // hold at least two "||"-separated parts with an integer second part. Trailing
                // empty parts are dropped before indexing.
                if (error is ResponseException && error.error.typeError.contains("ERROR_TIME_BETWEEN_LOANS")) {
                    // The second "||"-separated part of the error type carries the numeric value
                    val errorList = error.error.typeError.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    _errorState.value = ErrorState(LoanLimitError(errorList[1].toInt()))
                } else if (error is ResponseException && error.error.typeError.contains("ERROR_CHECKOUT_LIMIT_BY_LIBRARY_SURPASSED")) {
                    _errorState.value = ErrorState(CheckoutLimitError)
                } else {
                    val errorMessage = error.localizedMessage ?: error.message ?: ""
                    // The exception is attached only when it is a ResponseException. Any other
                    // error yields null here.
                    _errorState.value = ErrorState(GenericError(message = errorMessage, exception = error as? ResponseException))
                }
            }
            .collect(object : FlowCollector<LoanResult> {
                override suspend fun emit(value: LoanResult) {
                    collectLoanResult(value)
                }
            })
    }

    private fun collectLoanResult(result: LoanResult) {
        _isLoadingRecordInfo.value = false
        navigate(NavigationEvent(NavigationTarget.LoanRedirect()))
        _buttonsState.update { buttonsState ->
            buttonsState.copy(mainButtonState = generateMainButtonState(configuration, recordInfo))
        }
        _isLoadingRecordInfo.value = false
    }

    private class PreviewUrlCollector(
        private val viewModel: RecordDetailViewModel
    ) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            viewModel.collectPreviewUrl(value)
        }

    }
    private fun collectPreviewUrl(value: String) {
        _isLoadingRecordInfo.value = false
        navigate(NavigationEvent(NavigationTarget.ShowHtml(value)))
    }

    private class ReloadRecordInfoCollector(
        private val viewModel: RecordDetailViewModel
    ) : FlowCollector<RecordUpdate> {
        override suspend fun emit(value: RecordUpdate) {
            viewModel.collectRecordInfo(value)
        }
    }

    private class CancelHoldCollector(
        private val viewModel: RecordDetailViewModel
    ) : FlowCollector<RecordUpdate> {
        override suspend fun emit(value: RecordUpdate) {
            viewModel.collectPhysicalInfo(value)
        }
    }
    private fun collectPhysicalInfo(value: RecordUpdate) {
        // The emitted value is ignored. When no item is selected, itemSelected stays null.
        _physicalInfoState.update { physicalInfoState ->
            physicalInfoState.copy(
                itemSelected = physicalInfoState.itemSelected?.copy(
                    itemAction = ItemAction.CANCEL_HOLD
                )
            )
        }
    }

    private fun collectRecordInfo(value: RecordUpdate) {
        _isLoadingRecordInfo.value = false
        // Set before building the button state so that generateMainButtonState sees the record as
        // needing a refresh.
        recordInfo = recordInfo.copy(needsToBeRefreshed = true)
        _buttonsState.update { buttonsState ->
            buttonsState.copy(
                mainButtonState = generateMainButtonState(
                    configuration = configuration,
                    recordInfo = recordInfo
                )
            )
        }
        navigate(
            NavigationEvent(NavigationTarget.Refresh)
        )
    }
}
