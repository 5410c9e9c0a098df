/*
 * Lets this package name the service key holder as AppKeys.
 */
package keys

typealias AppKeys = ApiKeys
