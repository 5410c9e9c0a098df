/*
 * Opens a record when the media player flow emits a record paired with a solo-key flag, then tells
 * the media player view model that navigation is done. A null pair or a null record does nothing.
 */
package velvitro.reader_kotlin.ui.main

import analytics.Analytics
import records.LoanRecord
import kotlinx.coroutines.flow.FlowCollector
import org.koin.android.ext.android.getKoin
import navigation.RecordNavigator

class NavigationCollector(private val activity: MainActivity): FlowCollector<Pair<LoanRecord?, Boolean>?> {
    
    override suspend fun emit(value: Pair<LoanRecord?, Boolean>?) = handleNavigation(value)
    
    private suspend fun handleNavigation(navigationState: Pair<LoanRecord?, Boolean>?) {
        navigationState?.let { (record, isSoloKey) ->
            record?.let {
                // Analytics is fetched from Koin and a new RecordNavigator is built for each
                // emitted record.
                RecordNavigator(activity, activity.getKoin().get<Analytics>())
                    .openRecord(it, isSoloKey = isSoloKey)
                activity.mediaPlayerViewModel.navigationStateDone()
            }
        }
    }
}
