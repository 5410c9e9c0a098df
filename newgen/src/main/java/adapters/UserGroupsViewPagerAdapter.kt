/*
 * Pages the patron's groups through ViewPager2: page 0 lists belongedGroups, and every other page
 * lists ownedGroups. setUserGroups bumps a generation that is part of each page id, so the pager
 * drops pages built from older data and creates new ones. Each new page passes its groups to
 * UserGroupListFragment in its arguments.
 */
package adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import es.velvitro.odiloapp.R
import velvitro.reader_kotlin.ui.usergroups.models.UserGroupUi
import velvitro.reader_kotlin.ui.usergroups.models.UserGroupsUi

/** The group screen's pages: the groups the patron belongs to, then (second tab) the groups the patron owns. */
class UserGroupsViewPagerAdapter(
    private val tabCount: Int,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    private var userGroups: UserGroupsUi? = null
    private var generation = 0L

    fun setUserGroups(groups: UserGroupsUi?) {
        userGroups = groups
        generation++
        notifyDataSetChanged()
    }

    /**
     * Any position but 0 gets the owned title, as in createFragment.
     */
    fun getTitleRes(position: Int) = if (position == 0) R.string.GROUPS_BELONGED else R.string.GROUPS_OWNED

    override fun getItemCount() = tabCount

    /**
     * With 2 tabs at generation 3 the ids are 6 and 7; containsItem accepts only 6 and 7, so
     * generation 2's ids 4 and 5 are dropped.
     */
    override fun getItemId(position: Int): Long = generation * tabCount + position

    override fun containsItem(itemId: Long): Boolean =
        itemId >= generation * tabCount && itemId < (generation + 1) * tabCount

    override fun createFragment(position: Int): Fragment = UserGroupListFragment().apply {
        // Before setUserGroups, or with null lists, the page gets an empty list.
        val groups = if (position == 0) userGroups?.belongedGroups else userGroups?.ownedGroups
        arguments = Bundle().apply { putParcelableArrayList(UserGroupListFragment.GROUPS, ArrayList(groups.orEmpty())) }
    }
}

/** One page: the groups' names with their member counts. */
class UserGroupListFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        // Missing arguments show an empty page.
        @Suppress("DEPRECATION")
        arguments?.getParcelableArrayList<UserGroupUi>(GROUPS).orEmpty().forEach { group ->
            list.addView(TextView(inflater.context).apply { text = "${group.name} (${group.membersCount})" })
        }
        return list
    }

    companion object {
        const val GROUPS = "groups"
    }
}
