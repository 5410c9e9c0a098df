/*
 * Forwards each non-null loan record emitted to the view model's stats helper; null emissions are
 * ignored.
 */
package velvitro.reader_kotlin.ui.reader

import loan.LoanRecord
import kotlinx.coroutines.flow.FlowCollector

class StatsCollector(
    private val viewModel: ReaderViewModel,
) : FlowCollector<LoanRecord?> {
    override suspend fun emit(value: LoanRecord?) {
        if (value != null) {
            viewModel.statsHelper.updateLoan(value)
        }
    }
}
