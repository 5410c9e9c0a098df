/*
 * Passes each menu state emission, with the toolbar's current menu, to the fragment's updateMenu.
 */
package velvitro.reader_kotlin.ui.record

import kotlinx.coroutines.flow.FlowCollector

internal class MenuStateCollector(
    private val fragment: RecordDetailFragment
) : FlowCollector<RecordDetailViewModel.MenuState> {
    override suspend fun emit(value: RecordDetailViewModel.MenuState) {
        handleMenuState(value)
    }

    private suspend fun handleMenuState(state: RecordDetailViewModel.MenuState) {
        // With no binding the emission is skipped and the menu is left unchanged.
        val binding = fragment.binding ?: return
        val menu = binding.toolbarLayout.toolbar.menu
        fragment.updateMenu(menu, state)
    }
}
