/*
 * Shows one user list: its header details, its records, and a toolbar menu for following, sharing,
 * editing and deleting. newInstance stores the list id in the arguments. onViewCreated then
 * collects the view model's viewState into updateUi, wires the LiveData observers and calls
 * loadData with that id. The menu depends on two fields cached from LiveData, followed and
 * sharedVisibility: onCreateOptionsMenu chooses a menu layout from followed, and each
 * showShareOnToolbar update decides whether the share item is visible using sharedVisibility. The
 * host registers callbacks through the setters, and they fire on follow changes, list deletion,
 * item deletion and the add-elements button.
 */
package velvitro.reader_kotlin.ui.lists.views

import analytics.Analytics
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import bindings.bindSelectableMode
import es.velvitro.odiloapp.databinding.FragmentUserListDetailBinding
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.ListsDirections
import velvitro.reader_kotlin.ui.commons.views.BaseAppCompatActivity
import velvitro.reader_kotlin.ui.commons.views.BaseFragment
import velvitro.reader_kotlin.ui.commons.views.OptionsBottomSheetDialog
import velvitro.reader_kotlin.ui.commons.views.OptionsDialog
import velvitro.reader_kotlin.ui.lists.models.UserListsUi
import velvitro.reader_kotlin.ui.lists.viewmodels.UserListDetailViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import origin.ScreenOrigin
import utils.isTablet
import utils.shareText

class UserListDetailFragment : BaseFragment() {

    /**
     * Menu from the latest onCreateOptionsMenu. It is null before the first one, so
     * updateShareMenuVisibility does nothing until a menu exists.
     */
    private var menu: Menu? = null

    private var followCallback: (() -> Unit)? = null
    /**
     * Null means the follow state is not known yet. onCreateOptionsMenu then inflates the generic
     * lists_detail_menu instead of the followed or unfollowed variant.
     */
    private var followed: Boolean? = null
    /**
     * Last value from visibilityShared. It starts as GONE, so the share item stays hidden until
     * the view model reports VISIBLE.
     */
    private var sharedVisibility = View.GONE

    private var addElementsCallback: (() -> Unit)? = null

    /**
     * Host callbacks may stay null, so every invocation goes through a safe call.
     */
    private var onListDeletedCallback: ((UserListsUi) -> Unit)? = null
    private var onElementSelectedCallback: ((listId: Int, resourceId: Int) -> Unit)? =
        null

    private lateinit var binding: FragmentUserListDetailBinding
    private lateinit var _rootView: View

    private val viewModel: UserListDetailViewModel by viewModel()

    private val analytics: Analytics by inject()


    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * as the Activity Result API requires. Results from the edit screen come back here.
     */
    private val listActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only a RESULT_OK result that carries a list under "key_arg_refresh_list" updates the
            // view model. A missing extra or a cancelled result is ignored.
            result.data?.extras?.getParcelable<UserListsUi>("key_arg_refresh_list")?.let { viewModel.onListUpdated(it) }
        }
    }

    private fun observeViewModel() {

        // Tapping a record opens its detail screen and tags the navigation with the LISTS origin.
        binding.rvListRecords.setOnItemClickResource { item ->
            findNavController().navigate(
                ListsDirections.actionToRecordDetail(item.recordId, ScreenOrigin.LISTS.value)
            )
        }

        // Removing selected records asks for confirmation first. The ids reach the view model only
        // from the dialog's positive button.
        binding.rvListRecords.setOnClickRemoveResources { items ->
            showDeleteItemsDialog(items)
        }

        viewModel.title.observe(viewLifecycleOwner) {
            binding.titleText.text = it
        }
        viewModel.private.observe(viewLifecycleOwner) {
            binding.privacyText.text =
                if (it) getString(es.velvitro.odiloapp.R.string.LISTS_PRIVATE) else getString(es.velvitro.odiloapp.R.string.LISTS_PUBLIC)
        }
        viewModel.elements.observe(viewLifecycleOwner) {
            // The count is passed both to choose the plural form and as the format argument, so 1
            // gives the singular string and 3 the plural one.
            binding.elementsText.text = resources.getQuantityString(es.velvitro.odiloapp.R.plurals.LISTS_ITEMS, it, it)
        }
        viewModel.visibilityFollowers.observe(viewLifecycleOwner) {
            binding.followersText.visibility = it
        }
        viewModel.followers.observe(viewLifecycleOwner) {
            binding.followersText.text = resources.getQuantityString(es.velvitro.odiloapp.R.plurals.LISTS_FOLLOWERS, it, it)
        }
        viewModel.visibilityDescription.observe(viewLifecycleOwner) {
            binding.descriptionText.visibility = it
        }
        viewModel.description.observe(viewLifecycleOwner) {
            binding.descriptionText.text = it
        }
        viewModel.records.observe(viewLifecycleOwner) {
            binding.rvListRecords.setRecordItems(it)
        }
        viewModel.visibilityElements.observe(viewLifecycleOwner) {
            binding.rvListRecords.visibility = it
        }
        viewModel.visibilityEmptyElements.observe(viewLifecycleOwner) {
            binding.emptyLayout.root.visibility = it
        }
        viewModel.visibilityAddElements.observe(viewLifecycleOwner) {
            binding.addElementsButton.visibility = it
        }
    }

    private fun observeShareState() {
        // Each follow change invalidates the options menu so that onCreateOptionsMenu inflates the
        // matching followed or unfollowed layout.
        viewModel.followed.observe(viewLifecycleOwner) {
            followed = it
            requireActivity().invalidateOptionsMenu()
        }

        viewModel.visibilityShared.observe(viewLifecycleOwner) {
            // Stored before asking the view model to recompute, so the showShareOnToolbar update
            // that may follow reads the new value in updateShareMenuVisibility.
            sharedVisibility = it
            viewModel.showShareActionInUserLists()
        }
        viewModel.showShareOnToolbar.observe(viewLifecycleOwner) {
            updateShareMenuVisibility(it)
        }
    }

    /**
     * The list id comes from the fragment arguments. Cancel does nothing.
     */
    private fun showDeleteListDialog() {
        showConfirmationDialog(
            R.string.LISTS_DELETE_LIST, R.string.LISTS_DELETE_LIST_ALERT,
            R.string.STRING_DELETE_BUTTON, {
                viewModel.notifyDeleteList(requireArguments().getInt(ARG_LIST_ID))
            }, R.string.REUSABLE_KEY_CANCEL, {}
        )
    }

    private fun showDeleteItemsDialog(
        resourceIds: List<Int>
    ) {
        // The message depends on how many ids are selected: [4, 9] uses the several-titles text,
        // while a single id uses the single-title confirmation.
        showConfirmationDialog(
            R.string.REUSABLE_KEY_DELETE_TITLE,
            if (resourceIds.size > 1) es.velvitro.odiloapp.R.string.LISTS_CONFIRM_DELETE_SEVERAL_TITLES
            else es.velvitro.odiloapp.R.string.REUSABLE_KEY_CONFIRM_DELETE_TITLE,
            es.velvitro.odiloapp.R.string.REUSABLE_KEY_DELETE, {
                viewModel.notifyDeleteItems(resourceIds, requireArguments().getInt(ARG_LIST_ID))
            }, es.velvitro.odiloapp.R.string.REUSABLE_KEY_CANCEL, {}
        )
    }

    /**
     * Launches through listActivityLauncher so the edited list returns to this fragment. The slide
     * transition is applied after the launch so that it animates that activity change.
     */
    private fun openEditList() {
        analytics.trackEvent("EVENT_EDIT_LIST")
        listActivityLauncher.launch(
            EditUserListActivity.createIntent(requireContext(), userList = viewModel.userListUi)
        )
        requireActivity().overridePendingTransition(
            R.anim.slide_in_right,
            R.anim.slide_out_left
        )
    }

    /**
     * Acts only when a menu exists and contains the share item. When the share action belongs on
     * the toolbar, empty_view is hidden and the share item follows sharedVisibility: VISIBLE shows
     * it and GONE hides it, while INVISIBLE matches neither branch and leaves the item as it was.
     * When the share action does not belong on the toolbar, the item is always hidden.
     */
    private fun updateShareMenuVisibility(showShareOnToolbar: Boolean) {
        menu?.let { menu ->
            if(menu.findItem(es.velvitro.odiloapp.R.id.ic_menu_share) != null) {
                if(showShareOnToolbar) {
                    if (menu.findItem(es.velvitro.odiloapp.R.id.empty_view) != null)
                        menu.findItem(es.velvitro.odiloapp.R.id.empty_view).isVisible = false
                    when (sharedVisibility) {
                        View.VISIBLE -> {
                            menu.findItem(es.velvitro.odiloapp.R.id.ic_menu_share).isVisible = true
                        }
                        View.GONE -> {
                            menu.findItem(es.velvitro.odiloapp.R.id.ic_menu_share).isVisible = false
                        }
                    }
                } else {
                    menu.findItem(es.velvitro.odiloapp.R.id.ic_menu_share).isVisible = false
                }
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first because invalidateOptionsMenu calls this method again, and inflating
        // without clearing would add duplicate items.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        // Follow state true inflates the followed layout, false the unfollowed one, and null the
        // generic menu.
        followed?.let {
            if (it)
                inflater.inflate(es.velvitro.odiloapp.R.menu.lists_detail_menu_followed, menu)
            else
                inflater.inflate(es.velvitro.odiloapp.R.menu.lists_detail_menu_un_followed, menu)
            for (index in 0 until menu.size())
                menu.getItem(index).let { menuItem ->
                    if (menuItem.itemId == es.velvitro.odiloapp.R.id.ic_menu_un_followed || menuItem.itemId == es.velvitro.odiloapp.R.id.ic_menu_followed) {
                        // The follow items display an action view, and the click is handled by
                        // that view's own listener, which toggles the follow state.
                        menuItem.actionView?.let {
                            it.setOnClickListener {
                                viewModel.followOrUnFollow()
                            }
                        }
                    }
                }
        } ?: inflater.inflate(es.velvitro.odiloapp.R.menu.lists_detail_menu, menu)
        // The new menu is kept, then share visibility is recomputed so the freshly inflated share
        // item gets the current state.
        this.menu = menu
        viewModel.showShareActionInUserLists()
        menu.tintMenuItems(es.velvitro.odiloapp.R.color.color_06)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The toolbar becomes the support action bar so that this fragment's menu callbacks apply
        // to it. The title is empty and the back button is shown.
        binding = FragmentUserListDetailBinding.inflate(inflater, container, false)
        binding.toolbarLayout.toolbar.setBackgroundResource(es.velvitro.odiloapp.R.color.color_02)
        _rootView = binding.root
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbarLayout.toolbar)
        setupToolbar("", hasToDisplayBackButton = true, backgroundColor = es.velvitro.odiloapp.R.color.color_06)

        return _rootView
    }

    /**
     * Restores the status bar to app_color when the fragment is destroyed. The cast requires the
     * host activity to be a BaseAppCompatActivity.
     */
    override fun onDestroy() {
        (activity as BaseAppCompatActivity).setStatusBarColor(ContextCompat.getColor(requireContext(), es.velvitro.odiloapp.R.color.app_color))
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // When hidden, selection mode is turned off so it does not persist. When shown again, the
        // toolbar setup is applied again.
        if (hidden) {
            if (binding.rvListRecords.isSelectionModeEnabled())
                binding.rvListRecords.disableSelectionMode()
        } else
            setupToolbar("", hasToDisplayBackButton = true, backgroundColor = es.velvitro.odiloapp.R.color.color_06)

        super.onHiddenChanged(hidden)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for the options and share items it handles and false for any other item.
        when (item.itemId) {
            es.velvitro.odiloapp.R.id.ic_menu_options -> {
                analytics.trackEvent("EVENT_TITLES_LIST_MENU")
                // Tablets show OptionsDialog and phones show OptionsBottomSheetDialog. Both use
                // the same option ids and actions.
                if (isTablet(requireActivity())) {
                    val bottomSheetDialog = OptionsDialog.newInstance(viewModel.menuOptions)
                    bottomSheetDialog.setOnOptionSelected {
                        // Option ids: 1 edits the list, 2 selects items, 3 deletes the list
                        when (it.id) {
                            1 -> {
                                openEditList()
                                // Option 1 launches the edit screen first and then closes the
                                // dialog with dismissAllowingStateLoss. The other options close it
                                // with dismiss before acting.
                                bottomSheetDialog.dismissAllowingStateLoss()
                            }
                            2 -> {
                                bottomSheetDialog.dismiss()
                                analytics.trackEvent("EVENT_SELECT_ITEMS_FROM_LISTS")
                                binding.rvListRecords.enableSelectionMode()
                            }
                            3 -> {
                                bottomSheetDialog.dismiss()
                                showDeleteListDialog()
                            }
                        }
                    }
                    bottomSheetDialog.show(
                        childFragmentManager,
                        OptionsDialog::class.java.name
                    )
                } else {
                    // Phone variant. The id mapping and dismissal order match the tablet branch
                    // above.
                    val bottomSheetDialog = OptionsBottomSheetDialog.newInstance(viewModel.menuOptions)
                    bottomSheetDialog.setOnOptionSelected {
                        when (it.id) {
                            1 -> {
                                openEditList()
                                bottomSheetDialog.dismissAllowingStateLoss()
                            }
                            2 -> {
                                bottomSheetDialog.dismiss()
                                analytics.trackEvent("EVENT_SELECT_ITEMS_FROM_LISTS")
                                binding.rvListRecords.enableSelectionMode()
                            }
                            3 -> {
                                bottomSheetDialog.dismiss()
                                showDeleteListDialog()
                            }
                        }
                    }
                    bottomSheetDialog.show(
                        childFragmentManager,
                        bottomSheetDialog.javaClass.name
                    )
                }
                return true
            }
            es.velvitro.odiloapp.R.id.ic_menu_share -> {
                analytics.trackEvent("EVENT_SHARE_LIST_BUTTON")
                // Shares the view model's prepared message text through the shareText helper.
                requireContext().let { context ->
                    shareText(context, viewModel.sharedMessageList)
                    return true
                }
            }
            else -> return false
        }
    }

    /**
     * Maps each view state onto the screen. Loading shows the loading view, and Loaded, Error,
     * ListDeleted and ItemsDeleted hide it. FollowUpdated and ShowMessage leave it as it is and
     * only show a toast.
     */
    private fun updateUi(state: UserListDetailViewModel.UiState) {
        when (state) {
            is UserListDetailViewModel.UiState.Loaded -> {
                binding.loadingView.visibility = View.GONE
            }
            UserListDetailViewModel.UiState.Loading -> {
                binding.loadingView.visibility = View.VISIBLE
            }
            UserListDetailViewModel.UiState.Error -> {
                binding.loadingView.visibility = View.GONE
                showErrorMessage(es.velvitro.odiloapp.R.string.REUSABLE_KEY_GENERIC_ERROR)
            }
            UserListDetailViewModel.UiState.ListDeleted -> {
                binding.loadingView.visibility = View.GONE
                Toast.makeText(requireContext(), R.string.LISTS_SUCCESSFUL_DELETION, Toast.LENGTH_SHORT)
                    .show()
                // The host receives the deleted list as the view model holds it, and then the
                // screen is closed with a back press.
                onListDeletedCallback?.let { it(viewModel.userListUi!!) }
                requireActivity().onBackPressed()
            }
            is UserListDetailViewModel.UiState.FollowUpdated -> {
                Toast.makeText(
                    requireContext(), if (state.isFollowed) R.string.LISTS_TOAST_FOLLOW_LIST else R.string.LISTS_TOAST_UNFOLLOW_LIST,
                    Toast.LENGTH_SHORT
                ).show()
                followCallback?.invoke()
            }
            is UserListDetailViewModel.UiState.ItemsDeleted -> {
                binding.rvListRecords.disableSelectionMode()
                binding.loadingView.visibility = View.GONE
                // The callback runs once per deleted id. For example, listId 7 with itemIds [3, 5]
                // calls it with (7, 3) and then (7, 5). Null itemIds produce no calls.
                state.itemIds?.forEach {
                    onElementSelectedCallback?.invoke(state.listId, it)
                }
            }
            is UserListDetailViewModel.UiState.ShowMessage -> {
                Toast.makeText(
                    requireContext(),
                    state.message,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun setOnElementSelectedCallback(callback: (listId: Int, resourceId: Int) -> Unit) {
        onElementSelectedCallback = callback
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // launchWhenStarted collects view states only while the view is at least started, and the
        // collection ends with the view lifecycle.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect {
                updateUi(it)
            }
        }
        // All observers and bindings are set up before loadData, so the first results reach the
        // views.
        observeViewModel()
        observeShareState()
        binding.emptyLayout.emptyMessage.setText(R.string.LISTS_EMPTY_LIST)
        // Ties the records view to the view model's selectableMode.
        bindSelectableMode(binding.rvListRecords, viewModel.selectableMode)
        binding.addElementsButton.setOnClickListener {
            addElementsCallback?.invoke()
        }
        analytics.trackEvent("EVENT_OPEN_LIST")
        // Loads the list named by ARG_LIST_ID. requireArguments throws if no arguments were set,
        // so the fragment must be built with newInstance or given equivalent arguments.
        viewModel.loadData(requireArguments().getInt(ARG_LIST_ID))
    }

    fun setAddElementsCallback(callback: () -> Unit) {
        addElementsCallback = callback
    }

    fun setFollowCallback(callback: () -> Unit) {
        followCallback = callback
    }

    fun setOnListDeletedCallback(callback: (UserListsUi) -> Unit) {
        onListDeletedCallback = callback
    }

    override fun setupMenu() {
        // The fragment takes part in the options menu so that onCreateOptionsMenu and
        // onOptionsItemSelected are called.
        setHasOptionsMenu(true)
    }

    companion object {

        internal const val ARG_LIST_ID = "arg_list_id"

        /**
         * Puts the list id into the arguments bundle, where onViewCreated and both delete dialogs
         * read it.
         */
        fun newInstance(listId: Int): UserListDetailFragment {
            val fragment: UserListDetailFragment = UserListDetailFragment()
            val args: Bundle = Bundle()
            args.putInt(ARG_LIST_ID, listId)
            fragment.arguments = args
            return fragment
        }
    }

}
