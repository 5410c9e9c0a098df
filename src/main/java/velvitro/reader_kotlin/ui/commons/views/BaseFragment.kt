/*
 * Gives common.BaseFragment a name inside this package.
 */
package velvitro.reader_kotlin.ui.commons.views

typealias BaseFragment = common.BaseFragment
