/*
 * Names configuration.CustomerType AppType in the config package; both names mean the same enum.
 */
package config

typealias AppType = configuration.CustomerType
