/*
 * Receives navigation events from a flow and turns each into a screen change on MainActivity. emit
 * hands every value to handleNavigation, which picks the MainActivity navigation function matching
 * the event and passes it the activity this collector was built with.
 */
package velvitro.reader_kotlin.ui.main

import kotlinx.coroutines.flow.FlowCollector
import velvitro.reader_kotlin.ui.commons.viewmodel.NavigationViewModel

class NavigationEventCollector(private val activity: MainActivity) :
    FlowCollector<NavigationViewModel.NavigationEvent> {

    override suspend fun emit(value: NavigationViewModel.NavigationEvent) {
        handleNavigation(value)
    }

    /**
     * Public, so a single event can be routed directly without going through a flow.
     */
    suspend fun handleNavigation(event: NavigationViewModel.NavigationEvent) {
        when (event) {
            NavigationViewModel.NavigationEvent.Hold -> MainActivity.navigateToHoldOf(activity)
            NavigationViewModel.NavigationEvent.Notifications -> MainActivity.navigateToNotificationsOf(
                activity
            )

            NavigationViewModel.NavigationEvent.Bookshelf -> MainActivity.navigateToBookshelfOf(activity)
            NavigationViewModel.NavigationEvent.Catalog -> MainActivity.navigateToCatalogOf(activity)
            NavigationViewModel.NavigationEvent.PurchaseSuggestion ->
                MainActivity.navigateToPurchaseSuggestionOf(activity)
        }
    }
}
