/*
 * Shows a short toast for each boolean emitted: the follow-author message for true, the
 * unfollow-author message for false.
 */
package velvitro.reader_kotlin.ui.record

import android.widget.Toast
import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector

internal class FollowAuthorEmitter(private val fragment: RecordDetailFragment) :
    FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        showFollowToast(value)
    }

    private fun showFollowToast(value: Boolean) {
        // requireContext throws when the fragment is not attached, so an emission after detach
        // fails here instead of being skipped.
        val toast = Toast.makeText(
            fragment.requireContext(),
            if (value) R.string.LIST_TOAST_FOLLOW_AUTHOR else R.string.LISTS_TOAST_UNFOLLOW_AUTHOR,
            Toast.LENGTH_SHORT
        )
        toast.show()
    }
}
