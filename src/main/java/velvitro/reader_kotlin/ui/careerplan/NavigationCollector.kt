/*
 * Turns each navigation state from the career plan view model into a move to a record, a level or
 * a record list. After each handled event, the collector calls onNavigationDone on the view model.
 */
package velvitro.reader_kotlin.ui.careerplan

import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.flow.FlowCollector
import es.velvitro.odiloapp.MainNavigationDirections

class NavigationCollector(
    private val fragment: CareerPlanFragment
) : FlowCollector<CareerPlanViewModel.NavigationState> {

    override suspend fun emit(newState: CareerPlanViewModel.NavigationState) {
        // A null or unmatched event does nothing and is not reported as done.
        when (val event = newState.navigation) {
            is CareerPlanViewModel.NavigationEvent.RecordEvent -> {
                // Only the record event is tracked in analytics.
                fragment.analytics.trackEvent("EVENT_CAREER_PLANS_GO_TO_CONTENT")
                fragment.findNavController().navigate(
                    MainNavigationDirections.actionGlobalRecord(
                        event.record.id,
                        null
                    )
                )
                fragment.viewModel.onNavigationDone()
            }

            is CareerPlanViewModel.NavigationEvent.LevelEvent -> {
                fragment.findNavController().navigate(
                    CareerPlanFragmentDirections.actionToLevel(event.skillIndex, event.levelIndex)
                )
                fragment.viewModel.onNavigationDone()
            }

            is CareerPlanViewModel.NavigationEvent.OptionalRecordsEvent -> {
                fragment.findNavController().navigate(
                    MainNavigationDirections.actionGlobalRecordList(
                        null,
                        null,
                        null,
                        event.recordIds
                    )
                )
                fragment.viewModel.onNavigationDone()
            }

            else -> {}
        }
    }
}
