/*
 * Lets this package name the loan record, type and format types.
 */
package kk

typealias LoanRecord = loan.LoanRecord
typealias LoanType = loan.LoanType
typealias LoanFormat = loan.LoanFormat
