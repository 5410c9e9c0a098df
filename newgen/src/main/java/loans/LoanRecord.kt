/*
 * Re-exports loan types into this package. LoanType and LoanKind are the same enum.
 */
package loans

typealias LoanRecord = loan.LoanRecord
typealias LoanType = loan.LoanType
typealias LoanKind = loan.LoanType
