/*
 * Lets code in records name loan.LoanRecord without importing the loan package.
 */
package records

typealias LoanRecord = loan.LoanRecord
