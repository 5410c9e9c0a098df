/*
 * Turns `true` values from a flow into a confirmation dialog on the record fragment. Choosing the
 * positive button runs `AccessExperienceAction`, and choosing the negative button runs
 * `NoOpAction`.
 */
package velvitro.reader_kotlin.ui.record

import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector

internal class OLEWarningCollector(
    private val fragment: RecordDetailFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        emitOLEWarning(value)
    }

    private fun emitOLEWarning(showWarning: Boolean) {
        // A `false` value shows nothing, and nothing in this method closes a dialog that is
        // already open.
        if (showWarning) {
            fragment.showConfirmationDialog(
                title = R.string.ALERT_TITLE_ATTENTION,
                message = R.string.ALERT_BOOK_IN_OLE,
                positiveButtonText = R.string.REUSABLE_KEY_GO,
                negativeButtonText = R.string.REUSABLE_KEY_CANCEL,
                positiveAction = AccessExperienceAction(fragment),
                negativeAction = NoOpAction.instance
            )
        }
    }
}
