/*
 * Re-exports utils.DateUtils under the dates package name.
 */
package dates

typealias DateUtils = utils.DateUtils
