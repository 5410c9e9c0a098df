/*
 * Turns each emitted string into a Share navigation event on the view model and passes the string
 * through unchanged.
 */
package velvitro.reader_kotlin.ui.record

import kotlinx.coroutines.flow.FlowCollector

class ShareNavigationCollector(private val model: RecordDetailViewModel): FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.navigate(
            RecordDetailViewModel.NavigationState(RecordDetailViewModel.NavigationType.Share(value))
        )
    }
}
