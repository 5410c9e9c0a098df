/*
 * Shows the user's history list and turns HistoryViewModel output into screen state: a skeleton
 * while loading, an empty view, the export menu item, and dialogs for errors, stats, sharing and
 * export. Flows and LiveData events from the view model are wired up in initObservers and routed
 * to updateUI or to dialog builders. User choices in the toolbar and bottom sheets go back to the
 * view model as method calls. The binding and rootView outlive view recreation. The menu reference
 * is held from onCreateOptionsMenu so later states can toggle the export item. Two jobs collect
 * viewState: one on the view lifecycle and one on the fragment lifecycle, and onResume starts the
 * second only when the first is not active.
 */
package velvitro.reader_kotlin.ui.history.views

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import analytics.AnalyticsTracker

import base.BaseFragment
import base.OptionsBottomSheet

import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton

import databinding.DialogHistoryStatsBinding
import databinding.FragmentHistoryBinding

import device.isLargeTablet
import device.isTablet

import directions.AppDirections

import es.velvitro.odiloapp.R

import extensions.Event
import extensions.addDivider
import extensions.toggleVisibility

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import models.HistoryItemUi
import models.HistoryStatsUi

import velvitro.reader.utils.widgets.recyclerview.PaginationRecyclerView
import velvitro.reader_kotlin.ui.commons.models.Option
import velvitro.reader_kotlin.ui.history.viewmodels.HistoryViewModel
import velvitro.reader_kotlin.ui.history.viewmodels.HistoryViewModel.UiState
import velvitro.reader_kotlin.ui.record.SharedReceiver

import opener.BookOpenManager
import opener.OpenSource

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import tracking.ScreenOrigin

import utils.calculateItemSize
import utils.formatDuration
import utils.hide
import utils.show
import utils.skeletonConfig
import utils.toFormattedDate

class HistoryFragment : BaseFragment() {

    /**
     * Cached across onCreateView calls so the first inflated binding and its RecyclerView are
     * reused instead of being inflated again.
     */
    private var rootView: View? = null
    private lateinit var openManager: BookOpenManager

    private val viewModel: HistoryViewModel by viewModel()
    /**
     * Null until onCreateOptionsMenu runs, so every export-item toggle before then does nothing.
     * It is set back to null when export is disabled, so later states cannot show the item again.
     */
    private var menu: Menu? = null
    private val analytics: AnalyticsTracker by inject()
    private var skeleton: Skeleton? = null
    /**
     * Fragment-lifecycle collector of viewState, started in onResume and cancelled in onPause.
     */
    private var resumeJob: Job? = null
    /**
     * View-lifecycle collector of viewState; while it is active, onResume starts no second
     * collector.
     */
    private var viewStateJob: Job? = null
    /**
     * Assigned only on the first onCreateView, which is the same call that sets rootView.
     */
    private lateinit var binding: FragmentHistoryBinding

    /**
     * From Android 12 a PendingIntent must state its mutability; FLAG_MUTABLE is used there,
     * FLAG_UPDATE_CURRENT on older versions.
     */
    private val pendingIntentFlags: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else PendingIntent.FLAG_UPDATE_CURRENT

    override fun onResume() {
        super.onResume()
        // Collected on the fragment's own lifecycle when the view collector is not running;
        // cancelled again in onPause
        if (viewStateJob?.isActive != true) {
            // launchWhenStarted suspends the collection body whenever the fragment drops below
            // STARTED.
            resumeJob = lifecycleScope.launchWhenStarted {
                viewModel.viewState.collect { state ->
                    updateUI(state)
                }
            }
        }
    }

    private val screenTitle: String
        get() = if (viewModel.isCorporate()) getString(R.string.LEARNING_PASSPORT_TITLE)
        else getString(R.string.HISTORY_TITLE)

    /**
     * The title depends on isCorporate(). The navigation argument is false only on large tablets.
     * The toolbar is set up before the base class handles the view.
     */
    override fun onViewCreated(view: View, direction: Bundle?) {
        setupToolbar(screenTitle, !isLargeTablet())
        super.onViewCreated(view, direction)
    }

    private fun setupRecyclerView() {
        // The span count from calculateItemSize sets the grid columns, and the same size is handed
        // to the view model for its items.
        val itemSize = binding.historyRecyclerView.calculateItemSize()
        binding.historyRecyclerView.layoutManager = GridLayoutManager(requireContext(), itemSize.spanCount)
        viewModel.setItemSize(itemSize)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The first call inflates and sets up the adapter. Later calls reuse the view, and only
        // tablets run setupAdapter again so the grid is rebuilt for the current width.
        if (rootView == null) {
            binding = FragmentHistoryBinding.inflate(inflater, container, false)
            setupAdapter()
            rootView = binding.root
        } else if (isLargeTablet() || isTablet()) {
            setupAdapter()
        }
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbarLayout.toolbar)
        binding.emptyView.emptyText.text = getString(R.string.CHECKOUTS_HISTORY_EMPTY)
        binding.emptyView.callToActionLayout.show()
        openManager = BookOpenManager((requireActivity() as AppCompatActivity), get<AnalyticsTracker>())

        // Builds a new skeleton of 10 placeholder rows from list_generic_skeleton each time the
        // view is created.
        skeleton = binding.historyRecyclerView.applySkeleton(
            R.layout.list_generic_skeleton,
            10,
            requireContext().skeletonConfig()
        )

        // Observers are attached before the view is returned, so the first emitted state is
        // rendered once the view lifecycle starts.
        initObservers()
        return rootView
    }

    private fun setupAdapter() {
        binding.historyRecyclerView.adapter = viewModel.adapter
        binding.historyRecyclerView.itemAnimator = viewModel.customAnimator

        // Waits for a layout pass so the device checks and calculateItemSize work on a measured
        // view. The listener removes itself after one run, so later layouts do not replace the
        // layout manager.
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Phones show a divided list, tablets a grid
                if (!isLargeTablet() && !isTablet()) {
                    binding.historyRecyclerView.layoutManager = LinearLayoutManager(requireContext())
                    binding.historyRecyclerView.addDivider(
                        ResourcesCompat.getDrawable(resources, R.drawable.line_divider, null)
                    )
                } else {
                    setupRecyclerView()
                }
                binding.root.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
    }

    private fun initObservers() {
        // Stored so onResume can tell whether this view-scoped collector is still active before
        // starting its own.
        viewStateJob = viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect { state ->
                updateUI(state)
            }
        }

        // Sharing takes precedence. The certificate toast appears only when itemToShare is null
        // and isCertificateDownloading is true.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.menuActionState.collect { state ->
                state.itemToShare?.also { item ->
                    shareItem(item)
                } ?: state.isCertificateDownloading.takeIf { it }?.run {
                    showCertificateDownload()
                }
            }
        }

        // peekContent checks for a record without consuming the event. onNavigateToCatalog then
        // consumes it, so a re-delivered event does not navigate twice.
        viewModel.navigateEvent.observe(viewLifecycleOwner) { (item, isOlePdf) ->
            item.peekContent().record?.also {
                onNavigateToCatalog(item, isOlePdf)
            }
        }

        // Plain launch rather than launchWhenStarted: stats dialogs are collected for the whole
        // view lifetime, even while the fragment is stopped.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.showStats.collect { state ->
                showStatistics(state)
            }
        }

        // getContentIfNotHandled keeps an already handled menu event from opening the sheet again
        // when the LiveData re-delivers to a new observer.
        viewModel.showMenuItem.observe(viewLifecycleOwner) { item ->
            item.getContentIfNotHandled()?.also { element ->
                showItemMenu(element)
            }
        }
        binding.emptyView.actionButton.setOnClickListener {
            navigateToSearch()
        }

        // Confirming opens the loan with false as its second argument. Cancelling does nothing.
        viewModel.showQuestionDataMobileStreaming.observe(viewLifecycleOwner) { book ->
            book.getContentIfNotHandled()?.also {
                showConfirmDialog(
                    R.string.ALERT_TITLE_ATTENTION,
                    R.string.BOOKSHELF_CONFIRM_STREAMING_USING_DATA_BUNDLE,
                    R.string.BUTTON_ACCESS, { viewModel.openLoan(it, false) },
                    R.string.REUSABLE_KEY_CANCEL, {}
                )
            }
        }
        // Only a false value changes anything. It hides the item and drops the menu reference,
        // which also stops every later updateUI toggle.
        viewModel.showExportHistoryEnabled.observe(viewLifecycleOwner) { show ->
            show.getContentIfNotHandled()?.let { visible ->
                if (!visible) {
                    menu?.findItem(R.id.action_export)?.isVisible = false
                    menu = null
                }
            }
        }
        // The warning appears only for an unhandled event whose content is true.
        viewModel.showOLEWarning.observe(viewLifecycleOwner) { oleWarning ->
            oleWarning.getContentIfNotHandled()?.takeIf { it }?.let { showOleWarning() }
        }
    }

    /**
     * If the skeleton is showing, the list is restored and the gradient hidden. Otherwise (no
     * skeleton, or skeleton not showing) only the loading overlay is hidden.
     */
    private fun hideLoadingState() {
        skeleton
            ?.takeIf { it.isSkeleton() }
            ?.also {
                skeleton?.showOriginal()
                binding.skeletonGradient.toggleVisibility(false)
            } ?: binding.loadingView.toggleVisibility(false)
    }

    private fun updateUI(state: UiState) {
        when (state) {
            // The empty view and export item stay hidden while placeholders show. The gradient
            // follows the show_skeleton_gradient boolean resource.
            UiState.Loading -> {
                skeleton?.showSkeleton()
                binding.emptyView.root.visibility = View.GONE
                menu?.findItem(R.id.action_export)?.isVisible = false
                binding.skeletonGradient.toggleVisibility(resources.getBoolean(R.bool.show_skeleton_gradient))
            }

            is UiState.LoadingOverlay -> {
                binding.loadingView.toggleVisibility(true)
            }

            is UiState.Loaded -> {
                // A non-empty errorMessage takes the error path whatever the list contents. For an
                // empty list, dismissing the dialog also leaves the screen, posted to the root
                // view so it runs after the dismissal completes.
                if (!state.errorMessage.isNullOrEmpty()) {
                    if (state.isEmpty) {
                        setOnErrorDismissed {
                            rootView?.post {
                                requireActivity().onBackPressed()
                            }
                        }
                    }

                    // The view model is told the error was shown before the dialog is displayed.
                    viewModel.onErrorShown()
                    showErrorDialog(state.errorMessage) {
                        // The isAdded check keeps the navigation call from running after the
                        // fragment has been detached.
                        if (isAdded) findNavController().Z()
                    }
                } else {
                    // Export is offered only when the data has loaded and is not empty. Both "not
                    // loaded" and "loaded but empty" show the empty view.
                    if (state.isLoaded && !state.isEmpty) {
                        binding.emptyView.root.visibility = View.GONE
                        menu?.findItem(R.id.action_export)?.isVisible = true
                    } else {
                        binding.emptyView.root.visibility = View.VISIBLE
                        menu?.findItem(R.id.action_export)?.isVisible = false
                    }
                }
                hideLoadingState()
            }

            is UiState.NavigateToBookClub -> {
                findNavController().navigate(R.id.action_historyFragment_to_bookClubFragment)
                // Reported after navigating so the view model can move on from this state.
                viewModel.onNavigationDone();
            }

            is UiState.Error -> {
                hideLoadingState()
                menu?.findItem(R.id.action_export)?.isVisible = true
                showError(state.message)
                viewModel.initUiState()
            }

            is UiState.OpenBook -> {
                hideLoadingState()
                // The event wrapper opens a given book only once, even if the same state reaches
                // both viewState collectors.
                state.event.getContentIfNotHandled()?.also {
                    openManager.open(bookUi = it, backToList = false, mode = OpenSource.HISTORY)
                }
            }

            is UiState.ExportRequested -> {
                hideLoadingState()
                menu?.findItem(R.id.action_export)?.isVisible = true
                // A first request shows nothing here. A repeated request shows an alert that the
                // file was already asked for.
                if (!state.isFirstRequest) {
                    showAlertDialog(
                        titleId = R.string.ALERT_TITLE_ERROR, messageId = R.string.CHECKOUTS_HISTORY_FILE_ALREADY_ASKED,
                        affirmativeBtnMsg = R.string.REUSABLE_KEY_ACCEPT
                    )
                }
            }

            is UiState.Completed -> {
                hideLoadingState()
            }
        }
    }

    /**
     * isOlePdf is not read here; only the event's content decides the navigation.
     */
    private fun onNavigateToCatalog(item: Event<HistoryItemUi>, isOlePdf: Boolean) {
        item.getContentIfNotHandled()?.also {
            navigateToCatalog(it.recordId)
        }
    }

    private fun navigateToCatalog(loanId: String) {
        // The item's recordId is passed as the record argument, with the user-history screen as
        // origin.
        findNavController().navigate(AppDirections.actionToRecord(loanId, ScreenOrigin.USER_HISTORY_SCREEN.value))
    }

    private fun navigateToSearch() {
        // Opens search with four null arguments and true as the last one.
        findNavController().navigate(AppDirections.actionToSearch(null, null, null, null, true))
    }

    /**
     * The string resource comes from the item's type and is formatted with title, author and the
     * branded app name. The trailing space separates it from the URL appended in shareItem.
     */
    private fun buildShareText(item: HistoryItemUi) =
        getString(item.type.shareMessage, item.title, item.author, getString(R.string.app_name_branding)) + " "

    private fun shareItem(item: HistoryItemUi) {
        analytics.trackEvent("EVENT_HISTORY_SHARE")
        analytics.trackEvent("EVENT_SHARE_TITLE_BUTTON")
        val catalogInfoUrl = viewModel.getCatalogInfoUrl(item)
        val shareIntent = Intent(Intent.ACTION_SEND)
        // A broadcast to SharedReceiver whose intentSender is given to the chooser, so the
        // receiver is notified of the user's chosen target. Request code 0 with these flags makes
        // repeated shares reuse one PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, SharedReceiver::class.java),
            pendingIntentFlags
        )
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(item) + catalogInfoUrl)
        val chooser = Intent.createChooser(shareIntent, null, pendingIntent.intentSender)
        // The chooser is wrapped in a second chooser titled with the item's title.
        startActivity(Intent.createChooser(chooser, item.title))
        // Reported to the view model only after the chooser activity has been started.
        viewModel.itemShared()
    }

    private fun showCertificateDownload() {
        analytics.trackEvent("EVENT_HISTORY_CERTIFICATE")
        Toast.makeText(requireContext(), R.string.BOOKSHELF_DOWNLOADING, Toast.LENGTH_SHORT).show()
        // Reported after the toast so the view model can record that the download was announced.
        viewModel.downloadNotified()
    }

    private fun showExportOptions() {
        val options: ArrayList<Option> = ArrayList()
        // Positions 0 and 1 are what fragmentHelperAsk maps to EXCEL and PDF. Both rows use the
        // same download icon.
        options.add(Option(position = 0, title = R.string.EXPORT_HISTORY_EXCEL, image = R.drawable.i_download_24))
        options.add(Option(position = 1, title = R.string.EXPORT_HISTORY_PDF, image = R.drawable.i_download_24))
        OptionsBottomSheet.newInstance(options).also { dialog ->
            dialog.setOnOptionClickListener { item ->
                fragmentHelperAsk(item, dialog)
                dialog.V2()
            }
            dialog.j3(childFragmentManager, dialog.javaClass.name)
        }
    }

    /**
     * Export runs only after confirmation. Positions other than 0 or 1 confirm without exporting.
     */
    private fun fragmentHelperAsk(it: Option, dialog: OptionsBottomSheet) {
        showConfirmDialog(
            titleId = R.string.ALERT_TITLE_ATTENTION,
            messageId = R.string.CHECKOUTS_HISTORY_ASK_FOR_FILE,
            affirmativeBtnMsg = R.string.REUSABLE_KEY_EXPORT,
            onAffirmativePressed = {
                when (it.position) {
                    0 -> viewModel.onExportHistorySelected(HistoryViewModel.ExportFormat.EXCEL)
                    1 -> viewModel.onExportHistorySelected(HistoryViewModel.ExportFormat.PDF)
                }
            },
            negativeBtnMsg = R.string.REUSABLE_KEY_CANCEL,
            onNegativeButtonCallback = { dialog.V2() }
        )
    }

    private fun showItemMenu(item: HistoryItemUi) {
        // Positions from getMenuOptions decide the action: 0 shares, 1 requests stats, 2 downloads
        // the certificate, and any other position triggers no action.
        val options: ArrayList<Option> = viewModel.getMenuOptions(item)

        OptionsBottomSheet.newInstance(options).also { dialog ->
            dialog.setOnOptionClickListener { option ->
                when (option.position) {
                    0 -> {
                        shareItem(item)
                    }

                    1 -> {
                        viewModel.onClickStats(item)
                    }

                    2 -> {
                        viewModel.downloadCertificate(item)
                    }
                }

                dialog.V2()
            }
            dialog.j3(childFragmentManager, dialog.javaClass.name)
        }
    }

    private fun showStatistics(lessonStats: HistoryStatsUi) {
        // A new stats layout is inflated on each call, so nothing carries over from a previous
        // dialog.
        val dialogLessonLayout = DialogHistoryStatsBinding.inflate(layoutInflater)

        dialogLessonLayout.title.text = lessonStats.title
        dialogLessonLayout.formatName.text = lessonStats.format.displayName
        dialogLessonLayout.formatIcon.setImageResource(lessonStats.format.getIcon(requireContext()))

        // Experiences hide the start block. The end label then reads as last access instead of
        // end.
        if (!lessonStats.isExperience) {
            dialogLessonLayout.startLabel.text = getString(R.string.CHECKOUTS_HISTORY_START)
            dialogLessonLayout.startDate.text = lessonStats.startDate?.toFormattedDate().orEmpty()
        } else dialogLessonLayout.contentFirst.hide()

        dialogLessonLayout.endLabel.text =
            getString(if (lessonStats.isExperience) R.string.CHECKOUTS_HISTORY_LAST_ACCESS else R.string.CHECKOUTS_HISTORY_END)

        dialogLessonLayout.endDate.text = lessonStats.endDate?.toFormattedDate().orEmpty()

        // A null or zero usage time hides the time row. Its label also switches between learning
        // time and usage time.
        if (lessonStats.usageTime != null && lessonStats.usageTime > 0) {
            dialogLessonLayout.timeLabel.text = getString(
                if (lessonStats.isExperience) R.string.CHECKOUTS_HISTORY_LEARNING_TIME else R.string.STATS_USAGE_TIME
            )
            dialogLessonLayout.timeValue.text =
                dialogLessonLayout.timeValue.context.formatDuration(lessonStats.usageTime)
        } else {
            dialogLessonLayout.contentTimeDedicated.hide()
        }
        // Pages per hour are truncated, not rounded: 12.9 shows "12". A null, zero or negative
        // value hides the row and clears the text.
        lessonStats.pagesPerHour?.takeIf { it > 0.0 }?.let {
            dialogLessonLayout.pagesPerHour.text = it.toInt().toString()
        } ?: run {
            dialogLessonLayout.contentPageHour.hide()
            dialogLessonLayout.pagesPerHour.text = null
        }
        AlertDialog.Builder(requireContext())
            .setView(dialogLessonLayout.root)
            .setCancelable(true).show()
            .also { dialog ->
                if (isTablet()) {
                    // Tablets narrow the dialog to the alert_small width. This is applied after
                    // show() because the window exists only once the dialog is shown.
                    val width = resources.getDimension(R.dimen.alert_small).toInt()
                    dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
        // Reported after the dialog has been displayed.
        viewModel.statisticsShown()
    }

    private fun showOleWarning() {
        showConfirmDialog(
            titleId = R.string.ALERT_TITLE_ATTENTION,
            messageId = R.string.ALERT_BOOK_IN_OLE,
            affirmativeBtnMsg = R.string.REUSABLE_KEY_GO,
            onAffirmativePressed = { viewModel.accessExperience() },
            negativeBtnMsg = R.string.REUSABLE_KEY_CANCEL,
            onNegativeButtonCallback = {}
        )
    }

    /**
     * The export item opens the format sheet. Every item is still passed on to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_export) {
            showExportOptions()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so updateUI and the export-enabled observer can toggle the export item later.
        this.menu = menu
        inflater.inflate(R.menu.toolbar_history, menu)
        // Asks the view model to decide export availability, which arrives through
        // showExportHistoryEnabled once the menu exists.
        viewModel.checkHistoryExportEnabled()
    }

    override fun onPause() {
        super.onPause()
        // Only the fragment-lifecycle collector is cancelled. The view-scoped one keeps running
        // with the view.
        resumeJob?.also { job ->
            job.cancel()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The adapter and layout manager are detached so setupAdapter's layout listener can pick a
        // new layout manager for the new configuration after the next layout pass.
        binding.historyRecyclerView.adapter = null
        binding.historyRecyclerView.layoutManager = null

        setupAdapter()

        binding.historyRecyclerView.adapter = viewModel.adapter
        binding.historyRecyclerView.itemAnimator = viewModel.customAnimator
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads happen only when the fragment becomes visible. When g1() returns false,
        // pagination goes back to the first page and all data is reloaded.
        if (!hidden) {
            if (!g1()) {
                binding.historyRecyclerView.currentPage = PaginationRecyclerView.FIRST_PAGE
                viewModel.reloadAllData()
            }

            // An empty view that is still visible asks the view model to reload. This can run in
            // addition to the full reload above.
            if (binding.emptyView.root.visibility == View.VISIBLE) {
                viewModel.reloadDataIfEmpty()
            }
        }
    }
}
