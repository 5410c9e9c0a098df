/*
 * Lets the loanmodel package use loan.LoanRecord by its simple name.
 */
package loanmodel

typealias LoanRecord = loan.LoanRecord
