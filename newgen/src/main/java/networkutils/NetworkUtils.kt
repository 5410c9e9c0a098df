/*
 * The same network.NetworkUtils class, under this package's name.
 */
package networkutils

typealias NetworkUtils = network.NetworkUtils
