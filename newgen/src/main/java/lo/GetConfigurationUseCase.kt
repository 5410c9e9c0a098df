/*
 * Lets code in this package use configuration.GetConfigurationUseCase by its simple name.
 */
package lo

typealias GetConfigurationUseCase = configuration.GetConfigurationUseCase
