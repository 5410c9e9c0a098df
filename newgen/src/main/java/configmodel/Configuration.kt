/*
 * Points configmodel's Configuration at configuration.Configuration, so both packages share one
 * class.
 */
package configmodel

typealias Configuration = configuration.Configuration
