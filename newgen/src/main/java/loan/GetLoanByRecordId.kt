/*
 * Finds the signed-in patron's loan of one record and shapes it for the reader. The whole loan
 * list is fetched, and the first loan with an exactly matching record id is kept. toLoanRecord
 * then derives the format and lending type from the upper-cased format name. Any status other than
 * RETURNED, in any case, counts as ACTIVE.
 */
package loan

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import records.Loan
import remote.DataSource

/** The patron's loan of a record, from the platform's list of loans; null when there is none. */
class GetLoanByRecordId(
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
) {
    operator fun invoke(recordId: String): Flow<LoanRecord?> = flow {
        emit(
            dataSource.getLoansRecords(preferences.patronId())
                .firstOrNull { it.recordId == recordId }
                ?.toLoanRecord()
        )
    }
}

/** The loan as the reader opens it: format and way of lending read from the format's name. */
fun Loan.toLoanRecord(): LoanRecord {
    val name = format.uppercase()
    val loanFormat = LoanFormat.fromName(name)
    return LoanRecord(
        id = id,
        recordId = recordId,
        title = title,
        format = loanFormat,
        type = when {
            // The checks run in order, so STREAM wins over PDF. For example, PDF_STREAMING gives
            // STREAMING with format PDF, while EBOOK_PDF gives type PDF.
            name.contains("STREAM") -> LoanType.STREAMING
            name.contains("FISICO") || name.contains("PHYSICAL") -> LoanType.PRINT_LOAN
            loanFormat == LoanFormat.PDF -> LoanType.PDF
            else -> LoanType.DOWNLOAD
        },
        status = if (status.equals("RETURNED", true)) LoanStatus.RETURNED else LoanStatus.ACTIVE,
        url = downloadUrl,
    )
}
