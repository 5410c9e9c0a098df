/*
 * Shows the challenges screen as a ViewPager2 with an active-challenges tab and, when badges
 * exist, a history tab. A skeleton placeholder covers the pager from inflation onward.
 * onViewCreated collects the view model's challenge state: while loading it shows the skeleton,
 * and once loaded it sets hasHistorySection, shows or hides the tab strip and rebuilds the adapter
 * and tab mediator. The inner adapter reads the current state value when it creates each page and
 * caches one fragment per position. Selecting the history page sends an analytics event.
 */
package velvitro.reader_kotlin.ui.challenges.views

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import base.BaseFragment
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.SkeletonConfig
import com.faltenreich.skeletonlayout.applySkeleton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import es.velvitro.odiloapp.ChallengesDirections
import es.velvitro.odiloapp.databinding.ChallengesBinding
import es.velvitro.odiloapp.R
import extensions.showIf
import kotlinx.coroutines.launch
import velvitro.reader_kotlin.ui.challenges.viewmodels.ChallengesMainViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import utils.dpToPx

class ChallengesFragment : BaseFragment() {

    /**
     * Read by the adapter's getItemCount, so it must be set before setupTabs builds the adapter;
     * false leaves only the actives page.
     */
    private var hasHistorySection = false

    private val viewModel by viewModel<ChallengesMainViewModel>()

    private var skeleton: Skeleton? = null

    private lateinit var binding: ChallengesBinding

    private var pagerAdapter: ChallengesPagerAdapter? = null


    /**
     * Runs on every non-loading state emission, so each one installs a fresh adapter, with empty
     * page caches, and attaches a new mediator.
     */
    private fun setupTabs() {
        // Indexed by tab position. Both titles are listed even with one page, because the mediator
        // only asks for positions below the item count.
        val tabsTitle = mutableListOf<Int>(
            R.string.CHALLENGES_ACTIVES_SECTION_TITLE,
            R.string.CHALLENGES_HISTORY_SECTION_TITLE)

        pagerAdapter = ChallengesPagerAdapter(this)
        binding.viewPager.adapter = pagerAdapter

        TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager
        ) { tab, position ->
            this.configureTab(tabsTitle, tab, position)
        }.attach()
    }

    private fun configureTab(tabsTitle: MutableList<Int>, tab: TabLayout.Tab, position: Int) {

        // Position 0 (TAB_CHALLENGES_ACTIVES) gets the actives title and 1 gets the history title.
        tab.text = getString(tabsTitle[position])
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = getString(R.string.CHALLENGES_SECTION_TITLE)

        // Registered on the pager itself, so it keeps firing after setupTabs swaps adapters.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                when (position) {
                    TAB_CHALLENGES_HISTORY -> {
                        // The delegated local resolves the Koin instance on first access, here
                        // each time the history page is selected.
                        val analyticsManager: Analytics by inject()
                        analyticsManager.trackEvent(EVENT_CHALLENGES_HISTORY)

                    }
                }
            }
        })

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.challengeState.collect { state ->
                if (state.isLoading) {
                    skeleton?.showSkeleton()
                } else {
                    skeleton?.showOriginal()
                    // The history tab is only shown when there are badges to list
                    hasHistorySection = !state.opalBadges.isNullOrEmpty()
                    // With no badges there is a single page, so the tab strip is hidden.
                    binding.tabLayout.showIf(
                        hasHistorySection
                    )
                    setupTabs()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ChallengesBinding.inflate(inflater, container, false)
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.mainToolbar.toolbarContainer)
        title = getString(R.string.CHALLENGES_SECTION_TITLE)

        // Lays one placeholder item over the pager, with the mask corner radius set to 16dp
        // converted to pixels.
        skeleton = binding.viewPager.applySkeleton(
            R.layout.skill_challenge_skeleton,
            CHALLENGES_SKELETON_COUNT,
            SkeletonConfig.default(requireContext()).apply { maskCornerRadius = requireContext().dpToPx(16).toFloat() }
        )
        // Shown at once so the placeholder is visible before the first state arrives.
        skeleton?.showSkeleton()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The check avoids an UninitializedPropertyAccessException when binding was never
        // assigned.
        if (::binding.isInitialized) {
            binding.viewPager.adapter = null
        }
    }

    /**
     * Inner so it can read hasHistorySection and viewModel of the enclosing fragment.
     */
    inner class ChallengesPagerAdapter(
        fragment: Fragment
    ) : FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int {
            // For example, an empty or null badge list gives 1, so createFragment is never asked
            // for the history position.
            return if (hasHistorySection) 2 else 1
        }

        private var activeFragment: ActiveChallengesFragment? = null

        private var historyFragment: ChallengesHistoryFragment? = null


        override fun createFragment(position: Int): Fragment {

            return when (position) {
                TAB_CHALLENGES_ACTIVES -> {


                    // Returns the page already created by this adapter instance, if any, instead
                    // of building a new one.
                    activeFragment ?: run {

                        // The cast assumes the latest state is a ChallengeUiState. Data is copied
                        // at creation, so later updates reach the page only through a new adapter
                        // from setupTabs.
                        val viewState = viewModel.challengeState.value as ChallengesMainViewModel.ChallengeUiState

                        ActiveChallengesFragment.newInstance(

                            challengesInfo = viewState.challengesInfo,
                            challenges = viewState.challenges,
                            resourceState = viewState.resourceState,
                            connectionState = viewState.connectionState,
                        )
                            .apply {

                                // The click lambda runs inside apply, so findNavController
                                // resolves against the ActiveChallengesFragment receiver and
                                // navigates to the detail of the clicked item's id.
                                setOnChallengeClick { actionData ->
                                    findNavController().navigate(ChallengesDirections.actionToChallengeDetail(actionData.id))
                            }
                        }.also {
                            activeFragment = it
                        }
                    }
                }
                TAB_CHALLENGES_HISTORY -> {

                    historyFragment ?: run {

                        val viewState = viewModel.challengeState.value as ChallengesMainViewModel.ChallengeUiState

                        ChallengesHistoryFragment.newInstance(
                            opalBadges = viewState.opalBadges
                        ).also { historyFragment = it }
                    }
                }
                else -> throw IllegalArgumentException("Invalid position")
            }
        }
    }

    companion object {
        const val CHALLENGES_SKELETON_COUNT = 1

        const val TAB_CHALLENGES_ACTIVES = 0
        const val TAB_CHALLENGES_HISTORY = 1

        const val EVENT_CHALLENGES_HISTORY = "EVENT_CHALLENGES_HISTORY"
    }

}
