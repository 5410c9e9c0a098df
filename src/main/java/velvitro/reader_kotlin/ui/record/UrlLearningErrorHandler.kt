package velvitro.reader_kotlin.ui.record

import kk.LoanRecord

/**
 * Handles errors in URL learning flow
 */
class UrlLearningErrorHandler(
    private val model: RecordDetailViewModel,
    private val loan: LoanRecord // Loan passed as dependency
) {
    /**
     * Any learning URL failure falls back to opening the loan without learning.
     */
    fun handle(error: Throwable) {
        model.openRecord(loan, learning = false)
    }
}
