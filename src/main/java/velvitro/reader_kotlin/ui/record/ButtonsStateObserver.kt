/*
 * Feeds every buttons state emission to a ButtonsStateCollector while collection runs.
 */
package velvitro.reader_kotlin.ui.record

private class ButtonsStateObserver(
    private val fragment: RecordDetailFragment
) {
    suspend fun observe() {
        fragment.viewModel.buttonsState.collect(ButtonsStateCollector(fragment))
    }
}
