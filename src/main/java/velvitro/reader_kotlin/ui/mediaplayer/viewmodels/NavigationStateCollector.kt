/*
 * Collects loan records: each record becomes navigation state paired with whether playback is
 * stopped, and then loading is switched off.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import entities.LoanRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NavigationStateCollector(private val model: MediaPlayerViewModel) : FlowCollector<LoanRecord> {

    override suspend fun emit(record: LoanRecord) {
        model._navigationState.value = Pair(record, !model._state.value.isPlaying)
        model._state.update { it.copy(isLoading = false) }
    }
}
