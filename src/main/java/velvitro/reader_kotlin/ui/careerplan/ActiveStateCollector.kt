/*
 * Applies each career plan state from the view model to the fragment's pager, tabs, skeleton and
 * toolbar. While a state is loading, only the skeleton is shown. Once loaded, the collector adds
 * or removes the active and completed pages through the adapter, sets swiping and tab visibility
 * from the result, and redraws the pager only when a page was added or removed. The toolbar title
 * is set in both cases.
 */
package velvitro.reader_kotlin.ui.careerplan

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import es.velvitro.odiloapp.R
import extensions.setVisible
import kotlinx.coroutines.flow.FlowCollector
import model.CareerPlanType
import timber.log.Timber

class ActiveStateCollector(
    private val adapter: CareerPlanFragment.PlanPagerAdapter,
    private val pager: ViewPager2,
    private val layout: TabLayout,
    private val fragment: CareerPlanFragment
) : FlowCollector<CareerPlanViewModel.CareerPlanState> {

    override suspend fun emit(newState: CareerPlanViewModel.CareerPlanState) {
        if (!newState.loading) {
            Timber.d("careerPlanFragment completed: ${newState.completedCareerPlans
                .isNotEmpty()} ");
            // changes is true only when a page was actually added or removed. removeActiveFragment
            // also sends its own removal notice to the adapter.
            var changes = if (newState.currentCareerPlan != null) {
                adapter.addActiveTab()
            } else {
                adapter.removeActiveFragment()
            }
            if (newState.completedCareerPlans.isNotEmpty()) {
                Timber.d("careerPlanFragment add completed fragment");
                // addCompletedTab is placed before the || so it still runs when changes is already
                // true.
                changes = adapter.addCompletedTab() || changes
            }
            // Swiping is off when there is exactly one page. For example, an active plan with no
            // completed plans gives itemCount 1.
            pager.isUserInputEnabled = adapter.itemCount != 1
            // Tabs are shown only when there is both an active plan and at least one completed
            // plan.
            layout.setVisible(
                newState.completedCareerPlans.isNotEmpty() &&
                        newState.currentCareerPlan != null
            )
            Timber.d("careerPlanFragment changes: $changes " +
                    "completed: ${newState.completedCareerPlans.isNotEmpty()} changes: $changes ${adapter.itemCount}");
            if (changes) {
                adapter.notifyDataSetChanged()
            }
            // The original content is restored only if the skeleton is still showing.
            fragment.skeletonLoader?.takeIf { it.isSkeleton() }?.showOriginal()
            fragment.binding.skeletonGradient.setVisible(false)
        } else {
            fragment.skeletonLoader?.showSkeleton()
            fragment.binding.skeletonGradient
                .setVisible(fragment.resources.getBoolean(R.bool.show_skeleton_gradient))
        }
        fragment.setToolbarTitle(
            when (newState.customerType) {
                CareerPlanType.SCHOOL -> fragment
                    .getString(R.string.CAREER_PLANS_TITLE_SCHOOL)
                CareerPlanType.ACADEMIC -> fragment
                    .getString(R.string.CAREER_PLANS_TITLE_ACADEMIC)
                CareerPlanType.CORPORATE -> fragment
                    .getString(R.string.CAREER_PLANS_TITLE_CORPORATE)
                else -> fragment
                    .getString(R.string.CAREER_PLANS_TITLE)
            }
        )
    }
}
