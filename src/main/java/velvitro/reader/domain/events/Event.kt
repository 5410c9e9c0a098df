/*
 * Plain immutable data for the events calendar: EventsCalendar holds its EventItem days in order,
 * each day carries its Event list, and each Event may point to a ReminderTime. Every field is a
 * val, so changing one means building a new instance. Being data classes, they compare by value.
 */
package velvitro.reader.domain.events

import java.util.Date

/** An event of the patron's calendar; `reminder` is the reminder set on it, null for none. */
data class Event(
    val startDate: Date?,
    val title: String,
    val endDate: Date?,
    val location: String,
    val duration: Long,
    val description: String,
    val reminder: ReminderTime?,
    val id: String,
    val bookClubId: String,
    val allDay: Boolean = false,
)

/**
 * One entry of the events list: a day with its events, or a header for that day (no events).
 */
data class EventItem(
    val date: Date,
    val events: List<Event>,
    val expanded: Boolean,
) {
    /**
     * Derived from the list, not stored: a day built with no events is a header whatever expanded
     * says.
     */
    fun isHeader() = events.isEmpty()
}

/** How long before an event its reminder goes off. */
enum class ReminderTime(val minutes: Int) {
    /**
     * minutes gives the lead time as a number; MIN30.minutes, for example, is 30.
     */
    MIN10(10), MIN30(30), MIN60(60)
}

/** The patron's calendar: its days in order and how many of today's events the patron has not seen yet. */
data class EventsCalendar(
    val days: List<EventItem>,
    val eventsForToday: Int,
)
