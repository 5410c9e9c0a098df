/*
 * Lets the loan use cases use loan.GetLoanByRecordId by the same name.
 */
package loanusecases

typealias GetLoanByRecordId = loan.GetLoanByRecordId
