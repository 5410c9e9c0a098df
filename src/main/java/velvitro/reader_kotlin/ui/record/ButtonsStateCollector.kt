/*
 * Renders each RecordDetailViewModel.ButtonsState emission onto the record detail fragment's
 * button bar. emit passes the value to renderButtons, which reads the fragment's binding, sets
 * visibility of the bar, dividers and buttons, sets the take-hold label and rebinds click
 * listeners to the latest state.
 */
package velvitro.reader_kotlin.ui.record

import android.view.View
import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector

internal class ButtonsStateCollector(
    private val fragment: RecordDetailFragment
) : FlowCollector<RecordDetailViewModel.ButtonsState> {
    override suspend fun emit(value: RecordDetailViewModel.ButtonsState) {
        renderButtons(value)
    }

    private suspend fun renderButtons(state: RecordDetailViewModel.ButtonsState) {
        // With no binding there is no view to draw on, so this emission is dropped; a later
        // emission renders again.
        val binding = fragment.binding ?: return
        binding.recordButtons.root.setVisible(!state.isShowPreviewButton)
        binding.buttonsDivider?.setVisible(!state.isShowPreviewButton)
        with(binding.recordButtons.takeHoldButton) {
            // The label is looked up in errorMessages by the main button's type, with
            // REPORT_ERROR_TITLE when the type has no entry.
            text = fragment.getText(
                RecordDetailFragment.errorMessages[state.mainButton.type] ?: R.string.REPORT_ERROR_TITLE
            )
            // The listener captures this emission's state, so a click runs the action of the most
            // recently rendered main button.
            setOnClickListener { this@ButtonsStateCollector.onTakeHoldClicked(state, it) }
        }
        binding.recordButtons.previewButton.setOnClickListener { fragment.viewModel.onPreviewClicked() }
        binding.recordButtons.mainButtons.setVisible(state.isShowMainButtons)

        binding.recordButtons.previewDivider?.setVisible(state.isHideAllButtons)
        binding.recordButtons.previewButton.setVisible(state.isHideAllButtons)
        // Main and secondary buttons follow the same flag in opposite directions, so exactly one
        // of the two groups is visible.
        binding.recordButtons.secondaryButton.setVisible(!state.isShowMainButtons)
    }

    private fun onTakeHoldClicked(state: RecordDetailViewModel.ButtonsState, view: View) {
        state.mainButton.action()
    }
}
