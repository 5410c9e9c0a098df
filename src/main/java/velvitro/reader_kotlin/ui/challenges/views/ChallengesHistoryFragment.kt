/*
 * Shows each earned badge as one text row in a vertical RecyclerView. newInstance sets the badge
 * list before the view exists, and onCreateView turns each badge into a line of text.
 */
package velvitro.reader_kotlin.ui.challenges.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dates.DateUtils
import ranking.Badge

/** The history page: the badges the patron has earned, with the date of each. */
class ChallengesHistoryFragment : Fragment() {

    private var badges: List<Badge> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // Each row is the badge name, a dash and its formatted date, then the description on
            // the next line.
            adapter = TextRowsAdapter(badges.map { "${it.name} - ${DateUtils.formatDate(it.date)}\n${it.description}" })
        }

    companion object {
        /**
         * A null list shows no rows.
         */
        fun newInstance(opalBadges: List<Badge>?) = ChallengesHistoryFragment().also { it.badges = opalBadges.orEmpty() }
    }
}
