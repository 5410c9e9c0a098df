/*
 * Makes loan.GetLoanByRecordId reachable under this package's name.
 */
package wn

typealias GetLoanByRecordId = loan.GetLoanByRecordId
