/*
 * Shows the rate dialog, starts sharing the app, or both, depending on two independent flags in
 * the rate state. Both can act on the same emission.
 */
package velvitro.reader_kotlin.ui.main

import kotlinx.coroutines.flow.FlowCollector
import velvitro.reader_kotlin.ui.rate.viewmodels.RateViewModel
import rate.RateDialog

class RateStateCollector(private val activity: MainActivity) : FlowCollector<RateViewModel.RateState> {
    
    override suspend fun emit(value: RateViewModel.RateState) = handleRateState(value)
    
    private suspend fun handleRateState(state: RateViewModel.RateState) {
        if (state.showRate) {
            // The dialog is tagged with the RateDialog class's simple name.
            RateDialog.newInstance().k3(activity.supportFragmentManager, RateDialog::class.simpleName)
        }
        if (state.rateApp) {
            activity.shareAppFromRate()
        }
    }
}
