/*
 * Collects the view model's recordDetailState flow, rendering each state through a
 * RecordDetailEmitter for the fragment.
 */
package velvitro.reader_kotlin.ui.record

internal class RecordDetailStateCollector(private val fragment: RecordDetailFragment) {
    suspend fun collect() {
        fragment.viewModel.recordDetailState.collect(
            RecordDetailEmitter(fragment)
        )
    }
}
