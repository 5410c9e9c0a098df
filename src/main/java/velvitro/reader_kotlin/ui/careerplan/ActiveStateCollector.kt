package velvitro.reader_kotlin.ui.careerplan

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import es.velvitro.odiloapp.R
import extensions.setVisible
import kotlinx.coroutines.flow.FlowCollector
import model.CareerPlanType
import timber.log.Timber

/**
 * Rebuilds the pager pages, tab visibility, skeleton and toolbar title from each career plan
 * state.
 */
class ActiveStateCollector(
    private val adapter: CareerPlanFragment.PlanPagerAdapter,
    private val pager: ViewPager2,
    private val layout: TabLayout,
    private val fragment: CareerPlanFragment
) : FlowCollector<CareerPlanViewModel.CareerPlanState> {

    override suspend fun emit(newState: CareerPlanViewModel.CareerPlanState) {
        if (!newState.isLoading()) {
            Timber.d("careerPlanFragment completed: ${newState.completedRecords()
                .isNotEmpty()} ");
            // An active record adds the active page, and its absence removes it; each call reports
            // whether anything changed.
            var changes = if (newState.activeRecord() != null) {
                adapter.addActiveTab()
            } else {
                adapter.removeActiveFragment()
            }
            if (newState.completedRecords().isNotEmpty()) {
                Timber.d("careerPlanFragment add completed fragment");
                // The add runs first so it is never skipped when an earlier change already made
                // changes true.
                changes = adapter.addCompletedTab() || changes
            }
            // With one page, swiping is disabled since there is nothing to swipe to.
            pager.isUserInputEnabled = adapter.itemCount != 1
            // Tabs show only when both pages exist.
            layout.setVisible(
                newState.completedRecords().isNotEmpty() &&
                        newState.activeRecord() != null
            )
            Timber.d("careerPlanFragment changes: $changes " +
                    "completed: ${newState.completedRecords().isNotEmpty()} changes: $changes ${adapter.itemCount}");
            if (changes) {
                adapter.notifyDataSetChanged()
            }
            fragment.skeletonLoader?.takeIf { it.isShowing() }?.hide()
            fragment.binding.skeletonGradient.setVisible(false)
        } else {
            fragment.skeletonLoader?.show()
            fragment.binding.skeletonGradient
                .setVisible(fragment.resources.getBoolean(R.bool.show_skeleton_gradient))
        }
        // The title is set on every state, including while loading.
        fragment.setToolbarTitle(
            when (newState.type()) {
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
