/*
 * ClientType in configmodel is configuration.CustomerType itself, not a separate type.
 */
package configmodel

typealias ClientType = configuration.CustomerType
