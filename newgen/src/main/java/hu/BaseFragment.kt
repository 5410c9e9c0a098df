/*
 * Lets this package name the common base fragment as BaseFragment.
 */
package hu

typealias BaseFragment = common.BaseFragment
