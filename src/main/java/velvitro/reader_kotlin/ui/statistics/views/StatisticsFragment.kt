/*
 * Shows the statistics screen: a two-tab pager fed by StatisticsPagerAdapter, a toolbar menu with
 * a share action, and a row of option views. Most members read the lateinit binding, so
 * onCreateView must run before them. Share and option clicks both pass the index of the shown
 * page, falling back to 0 when the layout has no pager.
 */
package velvitro.reader_kotlin.ui.statistics.views

import adapter.StatisticsPagerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import base.BaseStatisticsFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import es.velvitro.odiloapp.databinding.FragmentStatisticsBinding
import es.velvitro.odiloapp.R
import extensions.gone
import extensions.visible
import velvitro.reader_kotlin.ui.statistics.viewmodels.StatisticsViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class StatisticsFragment : BaseStatisticsFragment() {
    private val viewModel: StatisticsViewModel by viewModel()
    private lateinit var binding: FragmentStatisticsBinding
    private lateinit var adapter: StatisticsPagerAdapter

    /**
     * Returns the lateinit binding, so a call before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    override fun provideBinding(): FragmentStatisticsBinding = binding
    override fun provideViewModel(): StatisticsViewModel = viewModel

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.statistics_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_shared -> {
                // binding.viewPager is nullable; with no pager the share acts on page 0.
                shareStatistics(binding.viewPager?.currentItem ?: 0)
                true
            }
            else -> false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentStatisticsBinding.inflate(inflater, container, false)
        val actionBar = (requireActivity() as AppCompatActivity)
        // Installing the toolbar as the activity's support action bar is what lets the menu from
        // onCreateOptionsMenu appear in it.
        actionBar.setSupportActionBar(binding.appBar.toolbar)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pager must be set up before collecting state, because updateUI writes to the
        // lateinit adapter assigned here.
        setupPager()
        // Collection is bound to the view lifecycle, so it only runs while the view is started.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect {
                updateUI(it)
            }
        }
        setupOptionClicks()
    }

    // Every option view forwards its id together with the currently shown page
    private fun setupOptionClicks() {
        val views = listOf(
            binding.optionsLayout.firstOption,
            binding.optionsLayout.secondOption,
            binding.optionsLayout.thirdOption,
            binding.optionsLayout.fourthOption,
            binding.optionsLayout.fifthOption,
            binding.optionButton
        )
        views.forEach { view ->
            view.setOnClickListener {
                onOptionClicked(it)
            }
        }
    }

    private fun onOptionClicked(view: View) {
        val tab: Int = binding.viewPager?.currentItem ?: 0
        this.onStatisticsOptionSelected(view.id, tab)
    }

    private fun setupPager() {
        val tabs = listOf(
            R.string.STATS_TITLE_LAST_USAGE,
            R.string.STRING_STATISTICS_LABEL_TOTAL
        )
        adapter = StatisticsPagerAdapter(this)
        binding.viewPager?.let { viewPager ->
            viewPager.offscreenPageLimit = 1
            viewPager.adapter = adapter
            binding.tabLayout?.let { tabLayout ->
                TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                    configureTabs(tabs, tab, position)
                }.attach()
            }
        }
    }

    private fun configureTabs(
        tabs: List<Int>,
        tab: TabLayout.Tab,
        i: Int
    ) {
        // Position comes from the adapter, so it must report no more pages than the two titles, or
        // tabs[i] throws IndexOutOfBoundsException.
        tab.setText(getString(tabs[i]))
    }

    private fun showEmptyState() {
        val emptyLayout = binding.emptyLayout.root
        emptyLayout.visible()
    }

    private fun updateUI(state: StatisticsViewModel.StateUi) {
        when(state) {
            StatisticsViewModel.StateUi.Idle -> binding.loadingView.gone()
            StatisticsViewModel.StateUi.Loading -> binding.loadingView.visible()
            is StatisticsViewModel.StateUi.Loaded -> {
                binding.loadingView.gone()
                // An empty result only shows the empty layout: the adapter keeps its earlier items
                // and onStatisticsLoaded is not called.
                if(state.data.isEmpty())
                    showEmptyState()
                else {
                    adapter.setItems(state.data)
                    onStatisticsLoaded(state.data)
                }
            }
        }
    }

    companion object {
    }
}
