/*
 * Feeds every error state emission to an ErrorStateCollector while collection runs.
 */
package velvitro.reader_kotlin.ui.record

private class ErrorStateObserver(
    private val fragment: RecordDetailFragment
) {
    suspend fun observe() {
        fragment.viewModel.errorState.collect(ErrorStateCollector(fragment))
    }
}
