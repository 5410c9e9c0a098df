/*
 * Declares the guest login fragment; newInstance stores its flag in the arguments bundle under the
 * "fromMain" key, so the flag survives fragment recreation.
 */
package velvitro.reader_kotlin.ui.authentication.login

import androidx.core.os.bundleOf
import common.BaseFragment

/** The guest (invitation) login page; [newInstance]'s flag tells whether it opens from the main screen. */
class GuestLoginFragment : BaseFragment() {
    companion object {
        fun newInstance(fromMain: Boolean) = GuestLoginFragment().apply { arguments = bundleOf("fromMain" to fromMain) }
    }
}
