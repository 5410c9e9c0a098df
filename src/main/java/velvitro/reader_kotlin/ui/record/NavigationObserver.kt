/*
 * Feeds every navigation state emission to a NavigationCollector while collection runs.
 */
package velvitro.reader_kotlin.ui.record

private class NavigationObserver(
    private val fragment: RecordDetailFragment
) {
    suspend fun observe() {
        fragment.viewModel.navigationState.collect(NavigationCollector(fragment))
    }
}
