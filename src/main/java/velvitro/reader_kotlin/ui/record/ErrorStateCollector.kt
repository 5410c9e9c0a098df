/*
 * Turns each RecordDetailViewModel.ErrorState emission into feedback for the record detail
 * fragment. handleErrorState chooses a fragment helper, toast or message from the error's subtype,
 * then calls onErrorShown on the view model. That call comes after the when for every subtype,
 * including those that reach the empty else.
 */
package velvitro.reader_kotlin.ui.record

import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector
import velvitro.reader.utils.network.exceptions.ResponseException

internal class ErrorStateCollector(
    private val fragment: RecordDetailFragment
) : FlowCollector<RecordDetailViewModel.ErrorState> {
    override suspend fun emit(value: RecordDetailViewModel.ErrorState) {
        handleErrorState(value)
    }

    private suspend fun handleErrorState(state: RecordDetailViewModel.ErrorState) {
        // Subtypes with no branch fall to else and show nothing, yet still reach onErrorShown
        // below.
        when (val type = state.error) {
            is RecordDetailViewModel.ErrorType.RecordError -> RecordDetailFragment.showRecordError(fragment)
            is RecordDetailViewModel.ErrorType.LibraryLimitError -> fragment.showToast(R.string.ERROR_CHECKOUT_CONSORTIA_LIMIT)
            is RecordDetailViewModel.ErrorType.InvalidDownloadError -> fragment.showToast(R.string.FREE_DOWNLOAD_NOT_COMPATIBLE)
            is RecordDetailViewModel.ErrorType.OpenLoanError -> fragment.showToast(
                RecordDetailFragment.openLoanErrorMessages[type.openLoaErrorType] ?: R.string.STRING_INTENT_ERROR_OPEN_RESOURCE
            )
            is RecordDetailViewModel.ErrorType.DownloadOnMobileNetworkError -> RecordDetailFragment.showMobileNetworkWarning(fragment)
            is RecordDetailViewModel.ErrorType.TimeBetweenLoansError -> {
                // getQuantityString picks the plural form from type.days and also formats the same
                // number into it, so days = 1 and days = 3 can select different wording, each
                // showing its count.
                val message = fragment.requireContext().resources.getQuantityString(
                    R.plurals.CHECKOUT_ERROR_WAIT, type.days, type.days
                )
                fragment.showMessage(message)
            }
            is RecordDetailViewModel.ErrorType.UnknownError -> {
                // Prefer the server's message; fall back to the plain error text when it is missing or empty
                val errorMessage = type.responseException
                    ?.getErrorMessage(fragment.requireContext())
                    ?.takeIf { it.isNotEmpty() }
                fragment.showMessage(errorMessage ?: type.error)
            }
            else -> {}
        }
        // Runs after every branch, so each emission is acknowledged once its feedback has been
        // started.
        fragment.viewModel.onErrorShown()
    }
}
