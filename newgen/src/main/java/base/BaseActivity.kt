/*
 * Lets package base refer to core.BaseActivity by this name; it is the same class.
 */
package base

typealias BaseActivity = core.BaseActivity
