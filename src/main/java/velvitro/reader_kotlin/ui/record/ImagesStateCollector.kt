/*
 * Collects the view model's imagesState flow into an ImagesEmitter bound to the fragment.
 */
package velvitro.reader_kotlin.ui.record

internal class ImagesStateCollector(private val fragment: RecordDetailFragment) {
    suspend fun collect() {
        fragment.viewModel.imagesState.collect(
            ImagesEmitter(fragment)
        )
    }
}
