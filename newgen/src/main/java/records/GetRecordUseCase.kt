package records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import loan.GetLoanByRecordId
import loan.LoanRecord

/**
 * The patron's loan of a record, to open it again (the mini player); fails when the patron has
 * none. The loans are always read from the platform, so [forceRefresh] changes nothing.
 */
class GetRecordUseCase(private val getLoanByRecordId: GetLoanByRecordId) {

    operator fun invoke(recordId: String, forceRefresh: Boolean): Flow<LoanRecord> =
        getLoanByRecordId(recordId).map { it ?: throw NoSuchElementException("No loan of $recordId") }
}
