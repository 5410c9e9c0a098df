/*
 * Watches the view model's question about streaming over mobile data and, for each non-null
 * record, asks the user to confirm, where confirming opens that loan without the data check and
 * cancelling does nothing.
 */
package velvitro.reader_kotlin.ui.record

import es.velvitro.odiloapp.R

private class StreamingQuestionLoader(
    private val fragment: RecordDetailFragment,
) {
    suspend fun load() {
        val viewModel = viewModel(fragment)

        viewModel.showQuestionDataMobileStreaming.collect { record ->
            record?.let {
                fragment.showConfirmDialog(
                    title = R.string.ALERT_TITLE_ATTENTION,
                    description = R.string.BOOKSHELF_CONFIRM_STREAMING_USING_DATA_BUNDLE,
                    confirmTitle = R.string.BUTTON_ACCESS,
                    confirmAction = { viewModel.openLoanWithoutDataChecking(record) },
                    cancelTitle = R.string.REUSABLE_KEY_CANCEL,
                    cancelAction = { },
                )
            }
        }
    }
}
