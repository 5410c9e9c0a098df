/*
 * Lets this package name the records GetRecordUseCase as its own.
 */
package learningusecases

typealias GetRecordUseCase = records.GetRecordUseCase
