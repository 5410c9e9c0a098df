/*
 * Routes each navigation state from the main view model to the matching activity call.
 * ShowBookshelf opens the bookshelf and ShowCatalog opens the catalog; nothing is sent back to the
 * view model.
 */
package velvitro.reader_kotlin.ui.main

import kotlinx.coroutines.flow.FlowCollector

class ActionStateCollector(private val activity: MainActivity):
    FlowCollector<MainViewModel.NavigationState> {
    
    override suspend fun emit(value: MainViewModel.NavigationState) = handleActionState(value)
    
    private suspend fun handleActionState(state: MainViewModel.NavigationState) {
        when (state) {
            MainViewModel.NavigationState.ShowBookshelf -> activity.navigateToBookshelf()
            MainViewModel.NavigationState.ShowCatalog -> activity.navigateToCatalog()
        }
    }
}
