/*
 * Turns GetLoanByRecordId's flow into three shapes: one that throws when the loan is missing, one
 * that passes null on, and one of loading states for screens. Every call starts a new read of that
 * flow, and each value the flow emits becomes one result.
 */
package records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import loan.GetLoanByRecordId
import loan.LoanRecord

/**
 * The patron's loan of a record, to open it again (the record screen, the mini player, a book
 * club link). The loans are always read from the platform, so [invoke]'s forceRefresh changes
 * nothing.
 */
class GetRecordUseCase(private val getLoanByRecordId: GetLoanByRecordId) {

    /** Fails when the patron has no loan of the record. */
    operator fun invoke(recordId: String, forceRefresh: Boolean): Flow<LoanRecord> =
        getLoanByRecordId(recordId).map { it ?: throw NoSuchElementException("No loan of $recordId") }

    /** The loan, or null when the patron has none. */
    fun execute(recordId: String): Flow<LoanRecord?> = getLoanByRecordId(recordId)

    /**
     * Reports the start, then the loan to open (with the caller's choice of player), or an error
     * when the patron has no loan of the record.
     */
    fun loadRecord(recordId: String, forceNubeplayer: Boolean): Flow<LoadingRecordResult> = flow {
        // Sent before the loan flow is collected, so LoadingStarted always comes first.
        emit(LoadingRecordResult.LoadingStarted)
        // Each emission of the loan flow gives one result, so a loan that appears later turns an
        // earlier OnError into a Success.
        getLoanByRecordId(recordId).collect { loanRecord ->
            emit(
                if (loanRecord != null) LoadingRecordResult.Success(loanRecord, forceNubeplayer)
                else LoadingRecordResult.OnError("No loan of $recordId")
            )
        }
    }

    sealed class LoadingRecordResult {
        object LoadingStarted : LoadingRecordResult()
        data class Success(val loanRecord: LoanRecord, val forceNubePlayer: Boolean) : LoadingRecordResult()
        data class OnError(val error: String) : LoadingRecordResult()
    }
}
