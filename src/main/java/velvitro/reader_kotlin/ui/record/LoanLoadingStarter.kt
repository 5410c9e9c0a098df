package velvitro.reader_kotlin.ui.record

/**
 * Starts loading state when a loan is initiated
 */
class LoanLoadingStarter(private val model: RecordDetailViewModel) {
    /**
     * Marks loan info as loading; success and error paths clear it.
     */
    fun run() {
        model._isLoadingLoanInfo.value = true
    }
}
