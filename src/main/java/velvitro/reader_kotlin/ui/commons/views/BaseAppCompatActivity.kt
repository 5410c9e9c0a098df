/*
 * Gives core.BaseActivity a name inside this package.
 */
package velvitro.reader_kotlin.ui.commons.views

typealias BaseAppCompatActivity = core.BaseActivity
