/*
 * The configuration package's Configuration, under the name pk uses.
 */
package pk

typealias Configuration = configuration.Configuration
