/*
 * Hosts the career plan screen: a ViewPager2 whose pages are added and removed at runtime, with
 * tabs, a loading skeleton and a toolbar. onCreateView builds the views and starts two collectors
 * that read the shared view model. ActiveStateCollector changes the pages through PlanPagerAdapter
 * and uses the binding and skeleton fields. NavigationCollector turns navigation events into
 * destinations. The adapter keeps pages and titles in parallel lists, and the TabLayoutMediator
 * reads tab text from those titles.
 */
package velvitro.reader_kotlin.ui.careerplan

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import base.BaseFragment
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import es.velvitro.odiloapp.databinding.FragmentCareerPlanBinding
import es.velvitro.odiloapp.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import settings.FeatureFlags
import timber.log.Timber
import utils.skeletonConfig

class CareerPlanFragment : BaseFragment() {

    /**
     * The view model is scoped to the hosting activity, so it outlives this fragment's view.
     */
    internal val viewModel: CareerPlanViewModel by activityViewModel()
    internal val analytics: Analytics by inject()
    internal lateinit var binding: FragmentCareerPlanBinding
    internal var skeletonLoader: Skeleton? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding and skeletonLoader are fields because the collectors read them from outside this
        // method.
        binding = FragmentCareerPlanBinding.inflate(inflater)
        val root: ConstraintLayout = binding.root

        val viewPager = binding.viewPager
        val tabLayout = binding.tabLayout

        val adapter = PlanPagerAdapter(this)

        // Collection starts only when the view reaches STARTED, which is after onCreateView
        // returns. So the adapter, mediator and skeleton are in place before the first state is
        // applied.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.careerPlanState.collect(
                ActiveStateCollector(adapter, viewPager, tabLayout, this@CareerPlanFragment)
            )
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.navigationState.collect(NavigationCollector(this@CareerPlanFragment))
        }

        viewPager.adapter = adapter

        // The mediator takes each tab's text from the adapter's titles list.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            configureTab(adapter, tab, position)
        }.attach()

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Analytics are chosen only by page position: 0 is sent as active and 1 as
                // history, whichever page sits there.
                if (position == 0) {
                    analytics.trackEvent("EVENT_CAREER_PLANS_ACTIVE")
                } else if (position == 1) {
                    analytics.trackEvent("EVENT_CAREER_PLANS_HISTORY")
                }
                super.onPageSelected(position)
            }
        })

        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.appBar.toolbar)

        // The skeleton wraps the pager. The collector shows it while loading and hides it once a
        // state has loaded.
        skeletonLoader = viewPager.applySkeleton(
            R.layout.fragment_current_career_plan_skeleton,
            1,
            skeletonConfig(requireContext()),
        )

        return root
    }

    private fun configureTab(
        adapter: PlanPagerAdapter,
        tabItem: TabLayout.Tab,
        tabPosition: Int
    ) {
        tabItem.text = adapter.getPageTitle(tabPosition)
    }

    /**
     * Starts empty. Pages exist only after the state collector adds them, so the page order is the
     * order in which they were added.
     */
    inner class PlanPagerAdapter(fa: Fragment) : FragmentStateAdapter(fa) {
        /**
         * fragments and titles are always changed together at the same index, so a position gives
         * the matching page and tab text.
         */
        private val fragments = mutableListOf<Fragment>()
        private val titles = mutableListOf<String>()

        override fun getItemCount() = fragments.size

        /**
         * Returns the stored instance instead of creating a new fragment.
         */
        override fun createFragment(position: Int) = fragments[position]

        /**
         * Item ids come from each fragment's hashCode, and containsItem checks against the same
         * ids. This lets FragmentStateAdapter drop the state of a page once that page leaves the
         * list.
         */
        override fun getItemId(position: Int): Long = fragments[position].hashCode().toLong()

        override fun containsItem(itemId: Long): Boolean =
            fragments.any { it.hashCode().toLong() == itemId }

        fun getPageTitle(position: Int): CharSequence = titles[position]

        fun addCompletedTab(): Boolean {
            Timber.d("careerPlanFragment adding completed ");
            // Adds the completed page only once and returns true only when it was added, so
            // repeated states change nothing.
            return if (fragments.none { it is CompletedCareerPlanFragment }) {
                fragments.add(CompletedCareerPlanFragment())
                titles.add(getString(R.string.CAREER_PLANS_COMPLETED_TAB))
                Timber.d("careerPlanFragment adding completed -> added ${titles.size}");
                true
            } else false
        }

        fun addActiveTab(): Boolean {
            Timber.d("careerPlanFragment adding current ");
            return if (fragments.none { it.isPlanFragment() }) {
                fragments.add(
                    if (FeatureFlags.useNewCareerPlan()) NewCurrentCareerPlanFragment()
                    else CurrentCareerPlanFragment()
                )
                titles.add(getString(R.string.CAREER_PLANS_ACTIVES_TAB))
                Timber.d("careerPlanFragment adding current -> added ${titles.size}");
                true
            } else false
        }

        private fun Fragment.isPlanFragment(): Boolean {
            return this is CurrentCareerPlanFragment || this is NewCurrentCareerPlanFragment
        }

        /**
         * Returns false when the list is empty or has no active page. Otherwise it removes both
         * the page and its title, and reports that position as removed.
         */
        fun removeActiveFragment(): Boolean {
            if (fragments.isEmpty())
                return false
            val indexActiveFragment =
                fragments.indexOfFirst { it is CurrentCareerPlanFragment || it is NewCurrentCareerPlanFragment }
            return if (indexActiveFragment != -1) {
                fragments.removeAt(indexActiveFragment)
                titles.removeAt(indexActiveFragment)
                notifyItemRemoved(indexActiveFragment)
                true
            } else false
        }
    }
}
