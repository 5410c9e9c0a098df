/*
 * Receives the learning URL looked up for a loan and decides how the loan is opened.
 */
package velvitro.reader_kotlin.ui.record

import kk.LoanRecord
import kotlinx.coroutines.flow.FlowCollector

class UrlLearningCollector(
    private val loan: LoanRecord, // Loan passed as dependency
    private val model: RecordDetailViewModel // ViewModel passed as dependency
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A non-empty URL opens a copy of the loan with that URL in learning mode, an empty string
        // emits the warning flag, and null opens the original loan without learning.
        when {
            value != null && value.isNotEmpty() -> {
                // Update loan details with new learning URL
                loan.details = loan.details?.copy(url = value) ?: loan.details
                model.openRecord(loan.copy(url = value).apply { details = loan.details }, learning = true)
            }
            value != null && value.isEmpty() -> {
                model._showOLEWarning.emit(true)
            }
            else -> {
                model.openRecord(loan, learning = false)
            }
        }
    }
}
