package records

import library.CheckoutLoan

/** A loan just taken. */
data class LoanResult(val loan: CheckoutLoan)

/** A record whose state changed (a hold taken or cancelled). */
data class RecordUpdate(val recordId: String)
