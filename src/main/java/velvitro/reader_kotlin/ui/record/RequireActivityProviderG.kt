/*
 * Supplies the fragment's host activity on each call. `requireActivity` throws
 * `IllegalStateException` if the fragment is not attached.
 */
package velvitro.reader_kotlin.ui.record

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class RequireActivityProviderG(
    private val fragment: Fragment,
) : () -> FragmentActivity {
    override fun invoke(): FragmentActivity {
        return fragment.requireActivity()
    }
}
