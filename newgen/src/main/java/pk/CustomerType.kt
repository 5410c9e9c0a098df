/*
 * The configuration package's CustomerType, under the name pk uses.
 */
package pk

typealias CustomerType = configuration.CustomerType
