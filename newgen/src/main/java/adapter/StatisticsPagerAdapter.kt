/*
 * Shows statistics in two ViewPager2 pages whose lines StatisticsText builds. setItems bumps a
 * version that is part of every page id, so pages built from older data are dropped and created
 * again. Each page keeps its lines in its own arguments rather than reading the adapter.
 */
package adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import statistics.Statistics

/**
 * The two pages of the statistics screen (last usage and totals), built from the statistics last
 * given to [setItems]; new items build the pages again.
 */
class StatisticsPagerAdapter(private val fragment: Fragment) : FragmentStateAdapter(fragment) {

    private var items: List<Statistics> = emptyList()
    private var version = 0L

    fun setItems(items: List<Statistics>) {
        this.items = items
        version++
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = 2

    /**
     * Ids are version * 2 + position: at version 3 the pages are 6 and 7, and containsItem rejects
     * 4 and 5 from version 2.
     */
    override fun getItemId(position: Int): Long = version * 2 + position

    override fun containsItem(itemId: Long): Boolean = itemId / 2 == version

    /**
     * Positions 0 and 1 match PAGE_LAST_USAGE and PAGE_TOTAL.
     */
    override fun createFragment(position: Int): Fragment =
        StatisticsPageFragment.newInstance(StatisticsText.lines(fragment.requireContext(), items, position))
}

/** One statistics page: its lines, one under the other. */
class StatisticsPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // Missing arguments give an empty page rather than a crash.
        requireArguments().getStringArrayList(ARG_LINES).orEmpty().forEach { line ->
            page.addView(TextView(requireContext()).apply { text = line })
        }
        return page
    }

    companion object {
        private const val ARG_LINES = "lines"

        fun newInstance(lines: List<String>) = StatisticsPageFragment().apply {
            arguments = Bundle().apply { putStringArrayList(ARG_LINES, ArrayList(lines)) }
        }
    }
}
