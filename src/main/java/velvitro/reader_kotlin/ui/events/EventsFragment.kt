/*
 * Shows the user's events in a list and lets them set a reminder or add an event to the device
 * calendar, using a view model shared with the hosting activity. Two coroutines tied to the view
 * lifecycle collect the view model's flows: one renders the list, empty and loading views, title
 * and delayed scroll, the other runs navigation and then reports it done. Each event's menu opens
 * a popup menu, a sheet or a dialog depending on device class, and every path ends in the same
 * option builders and handlers. Reminder option ids 0 to 3 map to no reminder and the 10, 30 and
 * 60 minute ReminderTime values. On Android 12 and later a reminder first passes an exact alarm
 * check, and a broadcast receiver reopens the reminder picker for the stored event when that
 * permission changes.
 */
package velvitro.reader_kotlin.ui.events

import analytics.Analytics
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearSmoothScroller

import base.BaseFragment
import base.OptionsDialog
import base.OptionsSheet

import customer.CustomerType

import es.velvitro.odiloapp.databinding.FragmentEventsBinding

import decoration.HeaderItemDecoration

import es.velvitro.odiloapp.R

import extensions.toggleVisibility

import launcher.LearningExperiencesLauncher

import velvitro.reader.domain.events.Event
import velvitro.reader.domain.events.EventItem
import velvitro.reader.domain.events.ReminderTime
import velvitro.reader_kotlin.ui.commons.models.Option

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import es.velvitro.odiloapp.SearchDirections

import utils.DeviceUtils

class EventsFragment : BaseFragment(showBottomBar = false) {

    /**
     * Owned by the activity, so this instance and its state outlive the fragment's view and are
     * shared with any other fragment that asks for the same view model from that activity.
     */
    private val viewModel by viewModel<EventsViewModel>(ownerProducer = { requireActivity() })
    val analytics: Analytics by inject()

    /**
     * Lazy, so requireContext runs only on first use, when the fragment is already attached.
     */
    private val notificationManager by lazy {
        NotificationManagerCompat.from(requireContext())
    }

    private lateinit var binding: FragmentEventsBinding
    private lateinit var myAdapter: EventsAdapter

    /**
     * Event whose reminder was being set when exact alarm permission was last requested; the
     * broadcast receiver reads it to know which event to reopen the picker for.
     */
    private var selectedEvent: Event? = null
    private var alarmReceiver: BroadcastReceiver? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentEventsBinding.inflate(layoutInflater).also {
            (requireActivity() as AppCompatActivity).setSupportActionBar(it.toolbarLayout.toolbar)

            it.goToText.setOnClickListener(::onSearchClicked)

            // Starts empty; the events state collector below fills it through setItems on every
            // emission.
            myAdapter = EventsAdapter(
                items = arrayListOf<EventItem>(),
                context = requireContext(),
                listener = object : EventViewHolder.Listener {
                    override fun onEventClicked(event: Event) = viewModel.onEventSelected(event)
                    // Tablet is tested first, so a device that is both tablet and small gets the
                    // popup menu.
                    override fun onEventMenuClicked(event: Event, anchor: View) {
                        when {
                            DeviceUtils.isTablet() -> showEventContextMenu(event, anchor)
                            DeviceUtils.isSmallDevice() -> showEventOptionsSmallSheet(event)
                            else -> showEventOptionsDialogFull(event)
                        }
                    }
                }
            )

            it.eventsList.also { list ->
                list.adapter = myAdapter
                list.addItemDecoration(HeaderItemDecoration(myAdapter.headerProvider))
            }

            // Runs only while the view is at least STARTED and is cancelled with the view's
            // lifecycle, so it never touches a binding from a destroyed view.
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                viewModel.eventsState.collect { state ->
                    binding.emptyView.isVisible = state.events.isEmpty()
                    // An empty list also clears the seen marker, on every empty emission and not
                    // only the first.
                    if (state.events.isEmpty()) viewModel.onClearEventsSeen()
                    updateTitle(state.customerType)
                    binding.loadingView.toggleVisibility(state.loading)
                    myAdapter.setItems(state.events)
                    // A scrollTo of 0 never scrolls. The scroll is posted 100 ms after setItems so
                    // it targets the newly set items rather than the old list.
                    if (state.scrollTo > 0) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            { scrollToState(state) }, 100
                        )
                    }
                    // Button text is the go-to label plus the book club name, or plus the learning
                    // experiences label when the name is empty.
                    binding.goToText.text =
                        "${getText(R.string.REUSABLE_KEY_GO_TO)} " + state.bookClubName.ifEmpty {
                            getString(R.string.REUSABLE_KEY_LEARNING_EXPERIENCES)
                        }
                }
            }

            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                // onNavigationDone is called after every emission, including ones whose
                // destination falls into the empty else branch.
                viewModel.navigationState.collect {
                    when (val nav = it.navigation) {
                        is EventsViewModel.NavigationDestination.LearningExperiences -> {
                            LearningExperiencesLauncher(
                                requireActivity() as AppCompatActivity,
                                nav.title.ifEmpty {
                                    getString(R.string.REUSABLE_KEY_LEARNING_EXPERIENCES)
                                },
                                nav.url,
                                null,
                                false
                            ).launch()
                        }
                        is EventsViewModel.NavigationDestination.SearchLearningExperiences -> {
                            val action = SearchDirections.toSearch(null, null, null, null, true, true)
                            findNavController().navigate(action)
                        }
                        else -> {}
                    }
                    viewModel.onNavigationDone()
                }
            }
        }

        return binding.root
    }

    /**
     * Smooth-scrolls so the target item snaps to the top. A non-header item is pushed down by the
     * header height so the sticky header does not cover it: if super returns -300 (item 300 px
     * below the top) and the header is 48 px, the result is -252 and the item stops 48 px below
     * the top. scrollTo must be a valid index into state.events.
     */
    private fun scrollToState(state: EventsViewModel.EventsState) {
        val smoothScroller = object : LinearSmoothScroller(requireContext()) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }

            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int,
            ): Int {
                return if (state.events.isNotEmpty() && !state.events[state.scrollTo].isHeader()) {
                    super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference) +
                            resources.getDimensionPixelSize(R.dimen.events_list_header_height)
                } else {
                    super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference)
                }
            }
        }
        smoothScroller.targetPosition = state.scrollTo
        binding.eventsList.layoutManager?.startSmoothScroll(smoothScroller)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from the settings or calendar screens opened
        // here.
        viewModel.onResumeEventsScreen()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once per view creation, before the collectors deliver their first state.
        viewModel.onEventsSeen()
    }

    /**
     * Any customer type string other than CORPORATE's, including an empty one, gets the general
     * events title.
     */
    private fun updateTitle(customerType: String) {
        if (customerType == CustomerType.CORPORATE.toString()) {
            setToolbarTitle(getString(R.string.LEARNING_EVENTS_TITLE))
        } else {
            setToolbarTitle(getString(R.string.EVENTS_TITLE))
        }
    }

    private fun onSearchClicked(view: View) {
        viewModel.sendRequestSearch()
    }

    private fun showEventContextMenu(event: Event, anchor: View) {
        PopupMenu(requireContext(), anchor).apply {
            menuInflater.inflate(R.menu.event_menu, menu)
            // The handler always returns true, so the popup treats every item click as consumed.
            setOnMenuItemClickListener { onEventMenuItemClick(event, item = it) }
            show()
        }
    }

    /**
     * On Android 12 and later the reminder goes through the exact alarm check and then the small
     * sheet; earlier versions open the compact sheet directly. This path does not check whether
     * notifications are enabled, unlike handleEventOption.
     */
    private fun onEventMenuItemClick(event: Event, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_reminder -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestExactAlarmPermission(event) {
                        showDialogReminderTime(it)
                    }
                } else {
                    showReminderCompactDialog(event)
                }
            }
            R.id.add_to_calendar -> {
                analytics.track("EVENT_ADD_EVENT_TO_CALENDAR")
                addToCalendar(event)
            }
        }
        return true
    }

    /**
     * An event with any reminder set gets the edit label; null gets the add label.
     */
    private fun getReminderLabelRes(event: Event): Int {
        return when (event.reminder) {
            null -> R.string.EVENTS_ADD_REMINDER
            else -> R.string.EVENTS_EDIT_REMINDER
        }
    }

    /**
     * Ids 0 to 3 must match the cases in applyReminderOption. Exactly one option is marked
     * selected, the one matching the event's current reminder.
     */
    private fun buildReminderOptions(event: Event): ArrayList<Option> {
        return arrayListOf(
            Option(
                id = 0,
                labelRes = R.string.EVENTS_NO_REMINDER,
                icon = 0,
                selected = event.reminder == null
            ),
            Option(
                id = 1,
                labelRes = R.string.EVENTS_REMINDER_10_MINUTES,
                icon = 0,
                selected = event.reminder == ReminderTime.MIN10
            ),
            Option(
                id = 2,
                labelRes = R.string.EVENTS_REMINDER_30_MINUTES,
                icon = 0,
                selected = event.reminder == ReminderTime.MIN30
            ),
            Option(
                id = 3,
                labelRes = R.string.EVENTS_REMINDER_60_MINUTES,
                icon = 0,
                selected = event.reminder == ReminderTime.MIN60
            )
        )
    }

    /**
     * Id 0 always removes. Ids 1 to 3 act only when the option was not already selected, removing
     * the old reminder before adding the new one so the event keeps at most one. Example: current
     * MIN10, user picks 30 minutes, so id 2 is unselected and the event ends with MIN30; picking
     * 10 minutes again does nothing. Unknown ids are ignored.
     */
    private fun applyReminderOption(option: Option, event: Event) {
        when (option.id) {
            0 -> {
                analytics.track("EVENT_SET_REMINDER_TO_NO")
                viewModel.onRemoveReminder(event)
            }

            1 -> if (!option.selected) {
                analytics.track("EVENT_SET_REMINDER_TO_10")
                viewModel.onRemoveReminder(event)
                viewModel.onAddReminder(event, ReminderTime.MIN10)
            }

            2 -> if (!option.selected) {
                analytics.track("EVENT_SET_REMINDER_TO_30")
                viewModel.onRemoveReminder(event)
                viewModel.onAddReminder(event, ReminderTime.MIN30)
            }

            3 -> if (!option.selected) {
                analytics.track("EVENT_SET_REMINDER_TO_60")
                viewModel.onRemoveReminder(event)
                viewModel.onAddReminder(event, ReminderTime.MIN60)
            }
        }
    }

    /**
     * Only the broadcast receiver opens this dialog, for devices that are neither tablets nor
     * small.
     */
    private fun showReminderDialog(event: Event) {

        val options = buildReminderOptions(event)

        val dialog = OptionsDialog.newInstance(
            options = options,
            title = getString(getReminderLabelRes(event))
        )
        dialog.setOnOptionSelected {
            applyReminderOption(it, event)
            dialog.dismiss()
        }
        dialog.show(childFragmentManager, dialog::class.java.name)
    }

    /**
     * Id 0 opens the reminder flow and id 1 adds to the calendar; the reminder label switches
     * between add and edit.
     */
    private fun buildEventOptions(event: Event): ArrayList<Option> {
        val options = arrayListOf(
            Option(
                id = 0,
                labelRes = getReminderLabelRes(event),
                icon = R.drawable.i_alarm_24
            ),
            Option(
                id = 1,
                labelRes = R.string.EVENTS_ADD_TO_CALENDAR,
                icon = R.drawable.ic_i_calendar_add_24
            ),
        )
        return options
    }

    /**
     * For a reminder, notifications must be enabled first; if they are off, the alert links to
     * settings and no alarm permission is requested.
     */
    private fun handleEventOption(option: Int, event: Event) {
        when (option) {
            0 -> {
                if (!notificationManager.areNotificationsEnabled()) {
                    showNotificationsDisabledAlert()
                } else {
                    requestExactAlarmPermission(event) {
                        showDialogReminderTime(it)
                    }
                }
            }
            1 -> addToCalendar(event)
            2 -> viewModel.onRemoveReminder(event)
        }
    }

    /**
     * Full-size dialog, used for devices that are neither tablets nor small.
     */
    private fun showEventOptionsDialogFull(event: Event) {
        val dialog = OptionsDialog.newInstance(
            options = buildEventOptions(event)
        )
        dialog.setOnOptionSelected {
            handleEventOption(it.id, event)
            dialog.dismiss()
        }
        dialog.show(childFragmentManager, dialog::class.java.name)
    }

    private fun showEventOptionsSmallSheet(event: Event) {
        val sheet = OptionsSheet.newInstance(
            buildEventOptions(event)
        )
        sheet.setOnOptionSelectedListener {
            handleEventOption(it.id, event)
            sheet.dismiss()
        }
        // The sheet's class name is used as the fragment manager tag.
        sheet.show(childFragmentManager, OptionsSheet::class.java.name)
    }

    /**
     * Its title is always the add label, even when the event already has a reminder.
     */
    private fun showReminderCompactDialog(event: Event) {
        val options = buildReminderOptions(event)
        val sheet = OptionsSheet.newInstance(
            options = options,
            title = getString(R.string.EVENTS_ADD_REMINDER)
        )
        sheet.setOnOptionSelectedListener {
            applyReminderOption(it, event)
            sheet.dismiss()
        }
        sheet.show(childFragmentManager, OptionsSheet::class.java.name)
    }

    /**
     * Same options as the other pickers, in the small sheet size, with an add or edit title.
     */
    private fun showDialogReminderTime(event: Event) {
        val options = buildReminderOptions(event)
        val sheet = OptionsSheet.newInstance(
            options = options,
            title = getString(getReminderLabelRes(event)),
            size = OptionsSheet.Size.SMALL
        )
        sheet.setOnOptionSelectedListener {
            applyReminderOption(it, event)
            sheet.dismiss()
        }
        sheet.show(childFragmentManager, OptionsSheet::class.java.name)
    }

    /**
     * Opens the calendar app's insert screen prefilled from the event, using the calendar event
     * MIME type. Begin and end times are added only when the dates are non-null and are taken from
     * each date's time value; the all-day flag is always sent.
     */
    private fun addToCalendar(event: Event) {
        startActivity(Intent(Intent.ACTION_INSERT).apply {
            type = "vnd.android.cursor.item/event"
            putExtra(Events.TITLE, event.title)
            putExtra(Events.DESCRIPTION, event.description)
            event.startDate?.also { startDate ->
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.time)
            }
            event.endDate?.also { endDate ->
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.time)
            }
            putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.allDay)
        }
        )
    }

    /**
     * Below Android 12 the callback runs at once. Otherwise it registers for the exact alarm
     * permission broadcast, stores the event and calls onGranted only if exact alarms are already
     * allowed. If not, it asks the user and opens the system settings screen, and the receiver
     * later reopens the picker; Cancel does nothing.
     */
    private fun requestExactAlarmPermission(event: Event, onGranted: (Event) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            onGranted(event)
            return
        }
        // A new receiver object replaces the previous one in alarmReceiver on every call, and the
        // previous one is unregistered first.
        alarmReceiver?.also { requireContext().unregisterReceiver(it) }
        createAlarmReceiver()
        requireContext().apply {
            registerReceiver(
                alarmReceiver,
                IntentFilter(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
            )
            // Set on the main thread while registering, so selectedEvent holds this event before
            // any broadcast reaches the receiver.
            selectedEvent = event
            val alarmManager = getSystemService(AlarmManager::class.java)
            // canScheduleExactAlarms exists only from Android 12, which the early return above
            // guarantees.
            if (!alarmManager.canScheduleExactAlarms()) {
                showConfirmDialog(
                    titleId = R.string.ALERT_TITLE_ATTENTION,
                    messageId = R.string.EVENTS_SET_ALARM_ALERT,
                    affirmativeBtnMsg = R.string.REUSABLE_KEY_ACCEPT,
                    onAffirmativePressed = {
                        val intent = Intent().apply {
                            action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        }
                        this@EventsFragment.startActivity(intent)
                    },
                    negativeBtnMsg = R.string.REUSABLE_KEY_CANCEL,
                    onNegativeButtonCallback = { }
                )
            } else {
                onGranted(event)
            }
        }
    }

    /**
     * Creates the receiver but does not register it; requestExactAlarmPermission registers it
     * right after. Its picker choice per device class differs from the event menu's: compact sheet
     * on tablets, small sheet on small devices, dialog otherwise. Other actions are ignored.
     */
    private fun createAlarmReceiver() {
        alarmReceiver = object : BroadcastReceiver() {
            private val tag = "AlarmReceiver"
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> {
                        // Nothing is shown if no event was stored, for example when the permission
                        // changed without a request from this screen.
                        selectedEvent?.also { event ->
                            when {
                                DeviceUtils.isTablet() -> {
                                    showReminderCompactDialog(event)
                                }
                                DeviceUtils.isSmallDevice() -> {
                                    showDialogReminderTime(event)
                                }
                                else -> {
                                    showReminderDialog(event)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accept navigates to settings with a true argument; there is no cancel action.
     */
    private fun showNotificationsDisabledAlert() {
        showAlertDialog(
            titleRes = R.string.ALERT_TITLE_ATTENTION,
            messageRes = R.string.EVENTS_REMINDER_ALERT,
            actionRes = R.string.REUSABLE_KEY_ACCEPT,
        ) {
            findNavController().navigate(EventsFragmentDirections.toSettings(true))
        }
    }

    override fun onDestroyView() {
        // Unregistering here means a permission broadcast after the view is gone cannot try to
        // show sheets on a fragment without a view.
        alarmReceiver?.also {
            requireContext().unregisterReceiver(it)
        }
        // The receiver is gone now; a later view must not unregister it again
        alarmReceiver = null
        super.onDestroyView()
    }
}
