/*
 * Feeds every menu state emission to a MenuStateCollector while collection runs.
 */
package velvitro.reader_kotlin.ui.record

private class MenuStateObserver(
    private val fragment: RecordDetailFragment
) {
    suspend fun observe() {
        fragment.viewModel.menuState.collect(MenuStateCollector(fragment))
    }
}
