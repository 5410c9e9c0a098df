/*
 * Declares the about screen fragment, built only through the no-argument newInstance factory.
 */
package velvitro.reader_kotlin.ui.about

import common.BaseFragment

/** The about page; its callers only create it. */
class AboutFragment : BaseFragment() {
    companion object {
        fun newInstance() = AboutFragment()
    }
}
