/*
 * Shows a short toast for each value from a list-membership flow, choosing the message from the
 * value.
 */
package velvitro.reader_kotlin.ui.record

import android.widget.Toast
import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector

internal class ReviewToastCollector(
    private val fragment: RecordDetailFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        showListToast(value)
    }

    private suspend fun showListToast(added: Boolean) {
        // `true` picks the added-to-list message and `false` the removed-from-list message.
        val message = if (added) R.string.LISTS_TOAST_ADD_TO_LIST
        else R.string.LISTS_TOAST_REMOVE_FROM_LIST
        Toast.makeText(
            fragment.requireContext(),
            message,
            Toast.LENGTH_SHORT
        ).show()
    }
}
