/*
 * Runs the notification list screen by collecting one-shot UiState events from an activity-scoped
 * NotificationViewModel and switching between the loading, list and empty layouts. Taps on the
 * toolbar menu, the options dialog and the select-all row go to the view model or to its adapter.
 * The view model answers with new states, which updateUI turns into visibility changes,
 * confirmation dialogs or navigation. On tablets a chosen notification opens in a child fragment
 * beside the list. On other devices it opens at a separate navigation destination. onCreateView
 * wires the views and starts the observers, and onViewCreated then asks for the first load.
 */
package velvitro.reader_kotlin.ui.notification.views

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import base.OptionsDialogFragment
import commons.Event
import es.velvitro.odiloapp.databinding.NotificationFragmentBinding
import es.velvitro.odiloapp.databinding.NotificationListBinding
import es.velvitro.odiloapp.R
import extensions.gone
import extensions.isTablet
import extensions.visible
import velvitro.reader_kotlin.ui.commons.models.Option
import velvitro.reader_kotlin.ui.notification.domain.UiNotification
import velvitro.reader_kotlin.ui.notification.viewmodels.NotificationViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import utils.AppSettings

class NotificationFragment : BaseFragment() {

    /**
     * Detail pane used only on tablets; a new instance replaces it each time a ShowNotification
     * state arrives.
     */
    private var contentFragment: NotificationContentFragment? = null
    /**
     * Set only in onCreateOptionsMenu; updateUI reaches it through safe calls, so states that
     * arrive before the menu exists leave it alone.
     */
    private var menuItem: MenuItem? = null

    private lateinit var binding: NotificationFragmentBinding

    /**
     * Scoped to the activity, so the view model and its adapter outlive this fragment's view;
     * onDestroyView tells it when the view goes away.
     */
    private val viewModel: NotificationViewModel by activityViewModel()
    private val analytics: Analytics by inject()

    /**
     * Same handling as onMenuItemClick, used for items that arrive through the activity's options
     * menu rather than the toolbar listener.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.ic_menu_options -> {
                analytics.trackEvent("EVENT_NOTIFICATIONS_MENU")
                showOptions()
                true
            }
            else -> false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist before any of the setup calls below, since each of them reads
        // views from it.
        binding = NotificationFragmentBinding.inflate(inflater, container, false)
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.listLayout.appBar.toolbar)
        val sectionName = getString(R.string.NOTIFICATION_SECTION_NAME)
        initToolbar(sectionName, !AppSettings.hasCustomAppBar())
        binding.listLayout.appBar.toolbar.inflateMenu(R.menu.notification_menu)
        // Toolbar taps go through onMenuItemClick, which mirrors onOptionsItemSelected, so both
        // menu routes log the same event and open the same dialog.
        binding.listLayout.appBar.toolbar.setOnMenuItemClickListener { item -> return@setOnMenuItemClickListener this.onMenuItemClick(item) }
        // The adapter comes from the view model, so its items and selection state belong to the
        // view model and not to this view.
        binding.listLayout.notificationRecyclerView.adapter = viewModel.getAdapter()
        setupRecycler()
        setupToolbar()
        setupSelectAll()
        initObserver()
        setHasOptionsMenu(true)

        return binding.root
    }

    /**
     * Keeps the options item so updateUI can hide it for an empty list; the tint is applied only
     * when the app uses a custom app bar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.notification_menu, menu)
        menuItem = menu.findItem(R.id.ic_menu_options)
        if (AppSettings.hasCustomAppBar()) {
            tintMenu(menu, R.color.color_06)
        }
        return super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The preselect flag is set before loadData so that the load that follows can use it.
        if (AppSettings.isNotificationPreselectEnabled()) {
            viewModel.setNeedsPreselect(true)
        }
        viewModel.loadData()
        viewModel.setActivity(activity as AppCompatActivity)
    }

    /**
     * Handles show and hide transactions, where the fragment is not recreated; each time it
     * becomes visible again the list is reloaded.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        viewModel.notifyOnHiddenChanged(hidden)
        if (!hidden){
            viewModel.loadData()
        }
    }

    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(requireContext())
        binding.listLayout.notificationRecyclerView.layoutManager = layoutManager
    }

    /**
     * Returns Unit? only because the last expression is a safe call on selectionOverlay, which is
     * null in layouts that lack it.
     */
    fun setupSelectAll(): Unit? {
        val selectAll: NotificationListBinding = binding.listLayout
        selectAll.selectedAll.setOnClickListener {
            onSelectAllClick(selectAll)
        }
        // Consumes clicks while the selection overlay is shown
        return binding.selectionOverlay?.setOnClickListener { }
    }

    /**
     * Configures the empty-state layout, whose own toolbar carries a back arrow that forwards to
     * the activity's back handling.
     */
    private fun setupToolbar() {
        val empty = binding.emptyLayout
        empty.emptyText.text = getString(R.string.NOTIFICATION_EMPTY)
        empty.toolbarLayout.toolbar.setNavigationIcon(R.drawable.i_arrow_back_header_24)
        empty.toolbarLayout.toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }
    }

    private fun onNavigationClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.ic_menu_options -> {
                analytics.trackEvent("EVENT_NOTIFICATIONS_MENU")
                showOptions()
                true
            }
            else -> false
        }
    }
    private fun initObserver() {
        // Collection pauses while the view is below STARTED and is cancelled with the view's
        // lifecycle.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect { state ->
                updateUI(state)
            }
        }
        // Any emission shows the same delete-error message; the emitted value is ignored.
        viewModel.showError.observe(viewLifecycleOwner) {
            showErrorMessage(R.string.NOTIFICATION_DELETE_ERROR)
        }
    }

    private fun updateUI(state: Event<NotificationViewModel.UiState>) {
        // An event whose content comes back null is skipped, so no branch below runs for it.
        state.getContentIfNotHandled()?.let { uiState ->
            when (uiState) {
                NotificationViewModel.UiState.Loading -> {
                    binding.emptyLayout.root.gone()
                    binding.loadingView.visible()
                }
                is NotificationViewModel.UiState.Loaded -> {
                    binding.loadingView.gone()

                    // Both a failed load and an empty successful load lead to the empty layout.
                    // For example, isSuccess=true with isEmpty=true hides the options item and
                    // shows the app bar with the section title.
                    if (uiState.isSuccess && !uiState.isEmpty) {
                        binding.listLayout.appBar.root.visible()
                        binding.listLayout.root.visible()
                        binding.contentContainer?.visible()
                        menuItem?.isVisible = true
                        binding.emptyLayout.root.gone()
                        binding.listLayout.notificationRecyclerView.visible()
                    } else {
                        binding.contentContainer?.gone()
                        binding.emptyLayout.root.visible()
                        binding.contentDivider?.gone()
                        val sectionName = getString(R.string.NOTIFICATION_SECTION_NAME)
                        updateToolbarTitle(sectionName)
                        menuItem?.isVisible = false
                        setAppBarVisible(true)
                    }
                }
                is NotificationViewModel.UiState.ShowNotification -> {
                    if (requireContext().isTablet()) {
                        contentFragment =
                            NotificationContentFragment.newInstance(uiState.notification)
                        // Dismissing the pane reloads the list.
                        contentFragment?.setOnDismissCallback {
                            viewModel.loadData()
                        }
                        binding.contentDivider?.let { it.visible() }
                        showNotificationContent(contentFragment!!)
                    } else {
                        val action =
                            NotificationFragmentDirections.actionToNotificationContent(uiState.notification)
                        findNavController()
                            .navigate(action)
                    }
                }
                is NotificationViewModel.UiState.ConfirmDelete -> {
                    confirmDelete(uiState.notifications)
                }
                is NotificationViewModel.UiState.SelectionCompleted -> {
                    // post queues the hide on the main thread, so it runs after the current state
                    // handling has finished.
                    binding.listLayout.selectedAll.post { hideSelectedAll() }
                    binding.selectionOverlay?.gone()
                }
                is NotificationViewModel.UiState.AllSelected -> {
                    if (uiState.isSelected)
                        binding.listLayout.selectAllCheck.check()
                    else
                        binding.listLayout.selectAllCheck.uncheck()
                }
                is NotificationViewModel.UiState.SelectionMode -> setAppBarVisible(!uiState.isActive)
                NotificationViewModel.UiState.Idle -> Unit
            }
        }
    }

    private fun showNotificationContent(
        contentFragment: NotificationContentFragment
    ) {
        // replace removes any pane already in the container, so only one notification is shown at
        // a time.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.notification_content_container, contentFragment, contentFragment.tag)
            .commit()

        // Runs the commit at once instead of on a later main-thread pass, so the pane is attached
        // before updateUI returns.
        childFragmentManager.executePendingTransactions()
    }

    private fun setAppBarVisible(isVisible: Boolean) {
        binding.listLayout.appBar.let {
            if (isVisible) {
                it.root.visible()
            } else {
                // INVISIBLE keeps the bar's space in the layout, so the list below does not shift
                // while selection is active.
                it.root.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * If the check is selected, it is unchecked, every item is deselected, selection mode stays on
     * and the app bar is shown. Otherwise takeIf yields null and the elvis branch checks it,
     * selects every item and hides the app bar.
     */
    private fun onSelectAllClick(selectAll: NotificationListBinding) {
        selectAll.selectAllCheck.takeIf { it.isSelected }
            ?.also { it.uncheck() }
            ?.also {
                viewModel.getAdapter().selectAll(false)
                viewModel.getAdapter().setSelectionMode(true)
                setAppBarVisible(true)
            }
            ?: selectAll.selectAllCheck.check()
                .also {
                    viewModel.getAdapter().selectAll(true)
                    setAppBarVisible(false)
                }
    }

    private fun hideSelectedAll() {
        binding.listLayout.selectedAll.gone()
        binding.listLayout.separatorSelectedAll.gone()
    }

    /**
     * The ids 0, 1 and 2 must match the branches in the callback below; any other id only
     * dismisses the dialog.
     */
    private fun showOptions() {
        val options: List<Option> = arrayListOf(
            Option(
                0,
                R.string.NOTIFICATION_MARK_ALL_READ,
                R.drawable.i_check_double_24
            ),
            Option(
                1,
                R.string.REUSABLE_KEY_SELECT,
                R.drawable.i_check_circle_24
            ),
            Option(
                2,
                R.string.REUSABLE_KEY_DELETE_ALL,
                R.drawable.i_delete_24
            )
        )

        val optionsFragment =
            OptionsDialogFragment.newInstance(options)
        optionsFragment.setOnOptionSelected { option ->
            when (option.id) {
                0 -> viewModel.markedAllRead()
                1 -> showSelectionMode()
                2 -> confirmDeleteAll()
            }
            optionsFragment.dismiss()
        }
        // The tag is the dialog's class name.
        optionsFragment.show(childFragmentManager, optionsFragment::class.java.name)
    }

    private fun confirmDeleteAll() {
        val title = R.string.NOTIFICATIONS_DELETE_NOTIFICACIONS
        val message = R.string.REUSABLE_KEY_CONFIRM_DELETE_ALL
        val confirmText = R.string.REUSABLE_KEY_DELETE
        val cancelText = R.string.REUSABLE_KEY_CANCEL

        // Cancelling resets the view model's UI state instead of deleting anything.
        showConfirmationDialog(
            title, message, confirmText, { viewModel.deleteAllNotifications() },
            cancelText, { viewModel.initUiState() }
        )
    }

    private fun confirmDelete(notificationList: List<UiNotification>) {
        val title: Int
        val message: Int

        // Only a list of exactly one uses the singular texts; every other size, including zero,
        // uses the plural ones. For example, 3 items gives the plural title and alert.
        when (notificationList.size) {
            1 -> {
                title = R.string.NOTIFICATIONS_DELETE_NOTIFICACION
                message = R.string.NOTIFICATIONS_DELETE_NOTIFICACION_ALERT
            }
            else -> {
                title = R.string.NOTIFICATIONS_DELETE_NOTIFICACIONS
                message = R.string.NOTIFICATIONS_DELETE_NOTIFICACIONS_ALERT
            }
        }
        val confirmText = R.string.REUSABLE_KEY_DELETE
        val cancelText = R.string.REUSABLE_KEY_CANCEL
        // On confirm, the same list that came with the ConfirmDelete state is passed back to the
        // view model.
        showConfirmationDialog(
            title, message, confirmText,
            { viewModel.notifyCancelNotifications(notificationList) }, cancelText,
            { viewModel.initUiState() }
        )
    }

    /**
     * Shows the select-all row unchecked and the overlay that absorbs taps, switches the adapter
     * into selection mode and then resets the view model's UI state.
     */
    private fun showSelectionMode() {
        analytics.trackEvent("EVENT_NOTIFICATIONS_SELECT")

        binding.listLayout.run {
            selectedAll.visible()
            separatorSelectedAll.visible()
            selectAllCheck.uncheck()
        }
        binding.selectionOverlay?.visible()
        viewModel.getAdapter().setSelectionMode(true)
        viewModel.initUiState()
    }

    companion object
}
