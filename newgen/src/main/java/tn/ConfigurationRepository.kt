/*
 * Lets the tn package refer to configuration.ConfigurationRepository by its own name.
 */
package tn

typealias ConfigurationRepository = configuration.ConfigurationRepository
