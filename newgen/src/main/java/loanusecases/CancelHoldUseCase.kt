/*
 * Runs the hold cancel call of DataSource when the flow is collected. Success is emitted only
 * after that call returns.
 */
package loanusecases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource

/** Cancels one hold of the signed-in patron; a server failure ends the flow with its exception. */
class CancelHoldUseCase(private val dataSource: DataSource) {

    sealed class CancelHoldResult {
        object Success : CancelHoldResult()
    }

    operator fun invoke(holdId: String): Flow<CancelHoldResult> = flow {
        dataSource.cancelHolds(holdId)
        emit(CancelHoldResult.Success)
    }
}
