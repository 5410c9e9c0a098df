/*
 * Builds one FilterValuesFragment per tab, with the optional home filter shifting every filter tab
 * by one.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import filters.FilterValuesFragment
import velvitro.reader_kotlin.ui.search.domain.HomeFilterUI
import velvitro.reader_kotlin.ui.search.domain.SearchFilterUI

/** The search screen's filter tabs: the home filter first (when there is one), then one tab a filter. */
class SearchPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val homeFilter: HomeFilterUI?,
    private val filters: List<SearchFilterUI>,
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /**
     * With a home filter and 3 filters there are 4 tabs, and tab 2 is filters[1].
     */
    private val homeCount get() = if (homeFilter != null) 1 else 0

    override fun getItemCount() = homeCount + filters.size

    override fun createFragment(position: Int): Fragment =
        if (position < homeCount) FilterValuesFragment.newInstance(homeFilter!!)
        else FilterValuesFragment.newInstance(filters[position - homeCount])

    /**
     * Uses the same shift as createFragment, so each title matches its page.
     */
    fun getPageTitle(position: Int): String =
        if (position < homeCount) homeFilter!!.label else filters[position - homeCount].label
}
