/*
 * Builds the calendar from EventsService and keeps each event's reminder and the set of seen ids
 * in a private SharedPreferences file. calendar sorts the events by start, maps them to Event with
 * their stored reminder, groups same-day events and counts today's unseen ones. The writes use
 * apply, which updates the in-memory values at once, so a later calendar call already reads them.
 */
package eo

import android.content.Context
import app.prefs.HandlePreferences
import network.RetrofitDb
import utils.DateUtils
import velvitro.reader.domain.events.Event
import velvitro.reader.domain.events.EventItem
import velvitro.reader.domain.events.EventsCalendar
import velvitro.reader.domain.events.ReminderTime
import java.net.URLEncoder
import java.util.Date
import java.util.TimeZone

/**
 * The patron's calendar (EventsService, through RetrofitDb) with what the device keeps about it:
 * the reminder set on each event and the events already seen.
 */
class EventsRepository(
    private val retrofitDb: RetrofitDb,
    private val preferences: HandlePreferences,
    context: Context,
) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The calendar in this device's time zone, one entry per day in date order. */
    suspend fun calendar(): EventsCalendar {
        // The time-zone id is URL-encoded before it goes into the request; for example, the slash
        // in Europe/Madrid becomes %2F.
        val timezone = URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")
        val events = retrofitDb.eventsService().getCalendar(preferences.patronId(), timezone).events
            .sortedBy { it.startDate }
            .map {
                // duration is endDate minus startDate in milliseconds; for example, 10:00 to 11:30
                // gives 5,400,000.
                Event(
                    startDate = Date(it.startDate),
                    title = it.title,
                    endDate = Date(it.endDate),
                    location = it.location,
                    duration = it.endDate - it.startDate,
                    description = it.description,
                    reminder = reminder(it.id),
                    id = it.id,
                    bookClubId = it.bookClubId,
                    allDay = it.allDay,
                )
            }
        // Because the events are already sorted, each day's events are consecutive, and comparing
        // with the last day is enough to group them: 9:00 and 17:00 on one date share an entry,
        // and the next date opens a new one.
        val days = mutableListOf<EventItem>()
        events.forEach { event ->
            val last = days.lastOrNull()
            if (last != null && DateUtils.isSameDay(last.date, event.startDate!!)) {
                // The last EventItem is replaced by a copy with the longer list instead of being
                // changed in place.
                days[days.size - 1] = last.copy(events = last.events + event)
            } else {
                // Every new day starts expanded.
                days.add(EventItem(date = event.startDate!!, events = listOf(event), expanded = true))
            }
        }
        val seen = seenIds()
        // Counts the events starting today whose id is not in the seen set; events on other days
        // never count.
        val today = events.count { DateUtils.isSameDay(it.startDate!!, Date()) && it.id !in seen }
        return EventsCalendar(days, today)
    }

    /**
     * Null when no reminder is stored or when the stored name matches no ReminderTime constant.
     */
    fun reminder(eventId: String): ReminderTime? =
        prefs.getString(REMINDER + eventId, null)?.let { name -> ReminderTime.values().firstOrNull { it.name == name } }

    /**
     * A null time removes the key, so reminder then returns null for that event.
     */
    fun setReminder(eventId: String, time: ReminderTime?) {
        if (time == null) prefs.edit().remove(REMINDER + eventId).apply()
        else prefs.edit().putString(REMINDER + eventId, time.name).apply()
    }

    /**
     * An empty set while nothing has been stored yet.
     */
    fun seenIds(): Set<String> = prefs.getStringSet(SEEN, emptySet()) ?: emptySet()

    /**
     * Replaces the whole stored set rather than adding to it.
     */
    fun setSeenIds(ids: Set<String>) = prefs.edit().putStringSet(SEEN, ids).apply()

    private companion object {
        const val FILE = "events"
        // Each reminder key is this prefix plus the event id, one per event, kept in the same file
        // as the seen set.
        const val REMINDER = "reminder_"
        const val SEEN = "seen_events"
    }
}
