/*
 * Makes configuration.Configuration usable under this package's name.
 */
package velvitro.reader.domain.configuration

typealias Configuration = configuration.Configuration
