/*
 * Opens each record that becomes ready without learning, after logging its details url and
 * clearing the loan loading flag.
 */
package velvitro.reader_kotlin.ui.record

import kk.LoanRecord
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Handles recordReady flow emissions
 */
class RecordReadyCollector(private val model: RecordDetailViewModel) : FlowCollector<LoanRecord> {
    override suspend fun emit(value: LoanRecord) {
        Timber.d("Record ready to be opened ${value.details?.url}")
        model._isLoadingLoanInfo.value = false
        model.openRecord(value, learning = false)
    }
}
