/*
 * Lets code in this package use records.GetRecordUseCase by its simple name.
 */
package lo

typealias GetRecordUseCase = records.GetRecordUseCase
