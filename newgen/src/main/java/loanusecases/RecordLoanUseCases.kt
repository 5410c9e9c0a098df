/*
 * Reads the stored patron id, and checks a record out for that patron, wrapping the platform's
 * answer in LoanResult.
 */
package loanusecases

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import records.LoanResult
import remote.DataSource

/** The signed-in patron's id. */
class GetLocalUserId(private val preferences: HandlePreferences) {
    operator fun invoke(): String = preferences.patronId()
}

/**
 * Borrows a record for the signed-in patron. The platform picks the loan's format, so [format],
 * [specialLoanOptions] and [from] are not sent.
 */
class CheckoutLoanUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    fun execute(recordId: String, format: String?, specialLoanOptions: String?, from: String): Flow<LoanResult> = flow {
        // Sends null in the format slot. The patron id is read when the flow is collected, not
        // when execute is called.
        emit(LoanResult(dataSource.checkoutLoan(recordId, null, preferences.patronId())))
    }
}
