/*
 * Lets rr code refer to common.BaseFragment by the same name.
 */
package rr

typealias BaseFragment = common.BaseFragment
