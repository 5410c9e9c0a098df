/*
 * A closed set of singleton reasons, so a when over them can be exhaustive without an else branch.
 */
package loanmodel

/** Why a loan could not be opened: a learning experience must or may go first, mobile data, network, or unknown. */
sealed class OpenLoanErrorType {
    object LearningRequired : OpenLoanErrorType()
    object LearningOptional : OpenLoanErrorType()
    object MobileData : OpenLoanErrorType()
    object Network : OpenLoanErrorType()
    object Unknown : OpenLoanErrorType()
}
