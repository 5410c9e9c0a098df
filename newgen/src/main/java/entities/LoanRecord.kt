/*
 * Re-exports loan.LoanRecord as LoanRecord in the entities package.
 */
package entities

typealias LoanRecord = loan.LoanRecord
