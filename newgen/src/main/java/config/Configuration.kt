/*
 * Lets config-package code refer to configuration.Configuration by the short name Configuration.
 */
package config

typealias Configuration = configuration.Configuration
