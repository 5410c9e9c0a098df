/*
 * Shows a physical detail dialog each time the view model's physical-info state carries a selected
 * item.
 */
package velvitro.reader_kotlin.ui.record

private class PhysicalDetailLoader(
    private val fragment: RecordDetailFragment,
) {
    suspend fun load() {
        viewModel(fragment).physicalInfoState.collect { state ->
            if (state.itemSelected != null) {
                PhysicalDetailDialog().show(fragment.childFragmentManager, "physicalDetail")
            }
        }
    }
}
