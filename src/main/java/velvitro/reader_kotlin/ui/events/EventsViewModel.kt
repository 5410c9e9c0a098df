/*
 * Backs an events calendar screen by exposing three read-only state flows (errors, the event list
 * with display fields, and a navigation target) for the UI to observe. At creation it checks
 * whether the book club feature is on and, if so, keeps watching the book club configuration to
 * decide whether the events section is shown. Events are loaded only when the screen resumes: a
 * date header is inserted before each new day and a scroll target is computed. Reminder changes
 * patch the matching event in the current list after the use case emits, and selecting an event
 * resolves a URL into a navigation target that onNavigationDone resets.
 */
package velvitro.reader_kotlin.ui.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import eo.ClearEventsCalendarLastSeen
import eo.GetEventsUseCase
import eo.RemoveEventReminder
import eo.SaveEventsCalendarLastSeen
import eo.SaveReminder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pk.CustomerType
import rk.Event
import rk.EventDay
import rk.ReminderType
import tn.ConfigurationRepository
import vn.GetBookClubConfigurationUseCase
import vn.GetBookClubUrlUseCase
import zu.DateHelper

class EventsViewModel(
    private val getEventsUseCase: GetEventsUseCase,
    private val saveEventsCalendarLastSeen: SaveEventsCalendarLastSeen,
    private val clearEventsCalendarLastSeen: ClearEventsCalendarLastSeen,
    private val dateHelper: DateHelper,
    private val saveReminder: SaveReminder,
    private val removeEventReminder: RemoveEventReminder,
    private val getConfiguration: ConfigurationRepository,
    private val getBookClubUrlUseCase: GetBookClubUrlUseCase,
    private val getBookClubConfiguration: GetBookClubConfigurationUseCase
) : ViewModel() {

    /**
     * Written only in the catch blocks of event loading and URL lookup, each time as a new
     * instance; nothing in this class resets it.
     */
    data class EventsError(
        val error: String = ""
    )

    data class NavigationState(
        val navigation: NavigationDestination = NavigationDestination.BackDestination
    )

    /**
     * scrollTo is set only by a load; reminder updates put it back to -1. eventsForToday is zeroed
     * by onEventsSeen.
     */
    data class EventsState(
        val events: List<EventDay> = emptyList(),
        val loading: Boolean = false,
        val scrollTo: Int = -1,
        val eventsForToday: Int = 0,
        val bookClubName: String = "",
        val customerType: String = CustomerType.DEFAULT.toString(),
        val showEventsSection: Boolean = false
    )

    /**
     * The mutable flows are written only inside this class; the public properties below expose
     * them read-only through asStateFlow.
     */
    private val _errorState = MutableStateFlow(EventsError())
    private val _eventsState = MutableStateFlow(EventsState())
    private val _navigationState = MutableStateFlow(NavigationState())

    val errorState = _errorState.asStateFlow()
    val eventsState = _eventsState.asStateFlow()
    val navigationState = _navigationState.asStateFlow()

    init {
        /**
         * Runs once per ViewModel instance; it does not load events, which waits for
         * onResumeEventsScreen.
         */
        checkBookClubConfiguration()
    }

    private fun checkBookClubConfiguration() {
        val config = getConfiguration.get()
        // A null configuration or a disabled feature returns without changing anything, so
        // showEventsSection keeps its default of false.
        if (config?.isBookClubEnabled() != true) return

        viewModelScope.launch {
            // Collection lasts as long as viewModelScope, so every later emission re-applies the
            // flag; null emissions are skipped and the previous value stays.
            getBookClubConfiguration().collect { bookClubConfig ->
                if (bookClubConfig != null) {
                    _eventsState.update {
                        it.copy(showEventsSection = bookClubConfig.isEnabled())
                    }
                }
            }
        }
    }

    private fun getLatestEvents() {
        val config = getConfiguration.get()
        // Unlike the init check, this path actively sets showEventsSection to false, so a feature
        // disabled after creation hides the section on the next resume.
        if (config?.isBookClubEnabled() != true) {
            _eventsState.update { it.copy(showEventsSection = false) }
            return
        }

        // Each call starts a new collection of the events flow in viewModelScope.
        viewModelScope.launch {
            getEventsUseCase()
                .onStart {
                    // loading is set before the first emission and cleared either in catch or when
                    // a result is applied.
                    _eventsState.update { it.copy(loading = true) }
                }
                .catch { throwable ->
                    _eventsState.update { it.copy(loading = false) }
                    // Falls back from message to localizedMessage to toString so the error text is
                    // never null.
                    _errorState.value = EventsError(
                        error = throwable.message ?: throwable.localizedMessage
                        ?: throwable.toString()
                    )
                }
                .collect { events ->
                    // Header entries are inserted before grouped events; scrollTo points at the first event that is not past
                    val activities = mutableListOf<EventDay>()
                    // daysCount is the number of headers inserted so far, including one added in
                    // the current iteration, so source index i sits at position i + daysCount in
                    // activities. futurePosition stays 0 when the list is empty or every day is
                    // past.
                    var daysCount = 0
                    var futurePosition = 0
                    var finished = false
                    // Only neighbouring entries are compared, so headers group correctly only when
                    // days arrive sorted by date. Example: days [Mon, Mon, Tue] with Tue the first
                    // non-past entry gives [header Mon, Mon, Mon, header Tue, Tue], and scrollTo =
                    // 2 + 2 = 4, the Tue entry itself rather than its header.
                    events.days.forEachIndexed { index, eventDay ->
                        if (index == 0 || !dateHelper.isSameDay(
                                events.days[index].date,
                                events.days[index - 1].date
                            )
                        ) {
                            // A header is an EventDay with an empty events list, marked expanded.
                            activities.add(
                                EventDay(
                                    date = events.days[index].date,
                                    events = listOf(),
                                    expanded = true
                                )
                            )
                            daysCount++
                        }
                        activities.add(events.days[index])
                        // finished makes sure only the first non-past day sets the scroll target.
                        if (!dateHelper.isPast(events.days[index].date) && !finished) {
                            futurePosition = index + daysCount
                            finished = true
                        }
                    }

                    // The configuration is read again when a result arrives, so the name and
                    // customer type reflect its value at that moment.
                    val currentConfig = getConfiguration.get()
                    _eventsState.update {
                        it.copy(
                            events = activities,
                            loading = false,
                            scrollTo = futurePosition,
                            eventsForToday = events.eventsForToday,
                            bookClubName = currentConfig?.bookClubName() ?: "",
                            customerType = CustomerType.fromValue(currentConfig?.customer?.type).toString()
                        )
                    }
                }
        }
    }

    /**
     * Every emission of the save flow triggers the update, whatever value it carries. Each Event
     * is rebuilt field by field, and only the one whose id matches gets the new reminder type.
     * Header entries have no events, so they pass through unchanged.
     */
    fun onAddReminder(event: Event, type: ReminderType = ReminderType.MIN60) {
        viewModelScope.launch {
            saveReminder(event, type).collect {
                _eventsState.update { state ->
                    val updatedEvents = state.events.map { eventDay ->
                        EventDay(
                            date = eventDay.date,
                            events = eventDay.events.map { e ->
                                Event(
                                    startDate = e.startDate,
                                    title = e.title,
                                    endDate = e.endDate,
                                    location = e.location,
                                    duration = e.duration,
                                    description = e.description,
                                    reminder = if (e.id == event.id) type else e.reminder,
                                    id = e.id,
                                    bookClubId = e.bookClubId
                                )
                            },
                            expanded = eventDay.expanded
                        )
                    }
                    // scrollTo is reset so the UI does not scroll again after a reminder change.
                    state.copy(
                        events = updatedEvents.toList(),
                        scrollTo = -1
                    )
                }
            }
        }
    }

    /**
     * Delegates directly and leaves the screen state unchanged.
     */
    fun onClearEventsSeen() {
        clearEventsCalendarLastSeen()
    }

    fun onEventSelected(event: Event) {
        viewModelScope.launch {
            // Each emitted URL replaces the navigation target. A failure only sets the error state
            // and leaves the navigation state as it was.
            getBookClubUrlUseCase(event.bookClubId)
                .catch { throwable ->
                    _errorState.value =
                        EventsError(
                            error = throwable.message ?: throwable.localizedMessage
                            ?: throwable.toString()
                        )
                }
                .collect { url ->
                    _navigationState.value = NavigationState(
                        navigation = NavigationDestination.LearningExperiences(
                            url = url,
                            title = event.title
                        )
                    )
                }
        }
    }

    fun onEventsSeen() {
        // The saved list is the displayed one, including inserted header entries; afterwards the
        // today count is zeroed locally without reloading.
        saveEventsCalendarLastSeen(_eventsState.value.events)
        _eventsState.update { it.copy(eventsForToday = 0) }
    }

    fun onNavigationDone() {
        // Restores the initial destination so a handled target is not acted on again, since a
        // StateFlow replays its latest value to new collectors.
        _navigationState.value = NavigationState(NavigationDestination.BackDestination)
    }

    fun onRemoveReminder(event: Event) {
        viewModelScope.launch {
            // Mirrors onAddReminder, except that the matching event's reminder is cleared to null.
            removeEventReminder(event).collect {
                _eventsState.update { state ->
                    val updatedEvents = state.events.map { eventDay ->
                        EventDay(
                            date = eventDay.date,
                            events = eventDay.events.map { e ->
                                Event(
                                    startDate = e.startDate,
                                    title = e.title,
                                    endDate = e.endDate,
                                    location = e.location,
                                    duration = e.duration,
                                    description = e.description,
                                    reminder = if (e.id == event.id) null else e.reminder,
                                    id = e.id,
                                    bookClubId = e.bookClubId
                                )
                            },
                            expanded = eventDay.expanded
                        )
                    }
                    state.copy(
                        events = updatedEvents.toList(),
                        scrollTo = -1
                    )
                }
            }
        }
    }

    fun onResumeEventsScreen() {
        // This is the only caller of getLatestEvents, so the list refreshes on each resume.
        getLatestEvents()
    }

    fun sendRequestSearch() {
        _navigationState.value = NavigationState(NavigationDestination.SearchLearningExperiences)
    }

    /**
     * LearningExperiences carries the URL and title from onEventSelected. BackDestination is both
     * the initial value and the value restored by onNavigationDone.
     */
    sealed class NavigationDestination {
        data class LearningExperiences(val url: String, val title: String) : NavigationDestination()
        data object SearchLearningExperiences: NavigationDestination()
        object BackDestination : NavigationDestination()
    }
}
