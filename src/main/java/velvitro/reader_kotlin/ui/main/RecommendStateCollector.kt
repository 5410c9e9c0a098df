/*
 * Shows the recommend dialog, starts sharing the app, or both, depending on two independent flags
 * in the recommend state. Both can act on the same emission.
 */
package velvitro.reader_kotlin.ui.main

import kotlinx.coroutines.flow.FlowCollector
import velvitro.reader_kotlin.ui.recommend.viewmodels.RecommendViewModel.RecommendState
import recommend.RecommendDialog

class RecommendStateCollector(private val activity: MainActivity) : FlowCollector<RecommendState> {
    
    override suspend fun emit(value: RecommendState) = handleRecommendState(value)
    
    private suspend fun handleRecommendState(state: RecommendState) {
        if (state.showRecommend) {
            // The dialog is tagged with the class's simple name. Unlike the player and permission
            // collectors, no done callback goes to a view model after acting.
            RecommendDialog.newInstance().k3(activity.supportFragmentManager, RecommendDialog::class.simpleName)
        }
        if (state.shareApp) {
            activity.shareAppFromRecommend()
        }
    }
}
