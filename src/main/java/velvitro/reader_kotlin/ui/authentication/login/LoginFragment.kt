/*
 * Declares the login form fragment, created only through its no-argument newInstance factory.
 */
package velvitro.reader_kotlin.ui.authentication.login

import common.BaseFragment

/** The authentication screen's first page (the login form); its callers only create it. */
class LoginFragment : BaseFragment() {
    companion object {
        fun newInstance() = LoginFragment()
    }
}
