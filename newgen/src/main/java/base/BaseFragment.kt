/*
 * Lets package base refer to common.BaseFragment by this name; it is the same class.
 */
package base

typealias BaseFragment = common.BaseFragment
