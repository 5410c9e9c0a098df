/*
 * Shows a user's groups in a tabbed pager. It takes a UserGroupsUi from the fragment arguments and
 * hands it to the view model. onCreateView inflates the layout, sets the toolbar and starts
 * collecting the view model's state. Only Loaded states rebuild the pager, with one tab or two
 * depending on whether any owned groups exist. The groups are then passed to the new adapter.
 */
package velvitro.reader_kotlin.ui.usergroups.views

import adapters.UserGroupsViewPagerAdapter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import com.google.android.material.tabs.TabLayoutMediator
import es.velvitro.odiloapp.databinding.FragmentUserGroupsBinding
import extensions.hide
import velvitro.reader_kotlin.ui.usergroups.models.UserGroupsUi
import velvitro.reader_kotlin.ui.usergroups.viewmodels.UserGroupsViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class UserGroupsFragment : BaseFragment() {

    private lateinit var binding: FragmentUserGroupsBinding
    private lateinit var userGroupsViewPagerAdapter: UserGroupsViewPagerAdapter
    private val viewModel: UserGroupsViewModel by viewModel()

    private fun updateUi(uiState: UserGroupsViewModel.UiState) {
        if (uiState is UserGroupsViewModel.UiState.Loaded) {
            runSafely {
                applyUiState(uiState)
            }
        }
    }

    private fun applyUiState(
        uiState: UserGroupsViewModel.UiState.Loaded
    ) {
        // A null userGroupsUi counts as having no owned groups, so only one tab is used.
        val hasCreatedGroups = uiState.userGroupsUi?.ownedGroups.orEmpty().isNotEmpty()
        setTabsVisible(hasCreatedGroups)
        userGroupsViewPagerAdapter.setUserGroups(uiState.userGroupsUi)
    }

    private fun setTabsVisible(hasCreatedGroups: Boolean) {
        val tabCount = if (!hasCreatedGroups) {
            binding.groupTabs.hide()
            1
        } else {
            2
        }
        // The lateinit adapter is assigned here and replaced on every Loaded state. applyUiState
        // must call this before setUserGroups so the groups reach the current adapter.
        userGroupsViewPagerAdapter = UserGroupsViewPagerAdapter(tabCount, childFragmentManager, lifecycle)
        binding.groupsViewPager.adapter = userGroupsViewPagerAdapter
        binding.groupsViewPager.offscreenPageLimit = 2
        TabLayoutMediator(
            binding.groupTabs, binding.groupsViewPager
        ) { tab, position ->
             tab.text =
                resources.getString(userGroupsViewPagerAdapter.getTitleRes(position))
        }.attach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val userGroupsUi: UserGroupsUi? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(EXTRA_USER_GROUPS, UserGroupsUi::class.java)
        } else {
            arguments?.getParcelable(EXTRA_USER_GROUPS)
        }
        // The argument is required here, and the view model state that updateUi applies starts
        // from these groups.
        viewModel.setUserGroups(userGroupsUi!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentUserGroupsBinding.inflate(inflater, container, false)

        with(requireActivity() as AppCompatActivity) {
            setSupportActionBar(binding.toolbarLayout.toolbar)
        }
        val groupsTabTitle = getString(es.velvitro.odiloapp.R.string.GROUPS_SECTION_TITLE)
        setToolbarTitle(groupsTabTitle)

        // launchWhenStarted ties collection to the view's lifecycle. It suspends while the view is
        // below STARTED and is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect(::updateUi)
        }

        return binding.root
    }

    companion object {
        private const val EXTRA_USER_GROUPS = "extra_user_groups"
    }
}
