/*
 * Wraps the events repository and the reminder alarms in small callable use cases. The
 * Flow-returning ones do nothing until collected and then run their steps once per collection,
 * while the seen-id ones act at once. A reminder is always written to the repository before its
 * alarm is set or cancelled, so the stored reminder and the alarm change together.
 */
package eo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import velvitro.reader.domain.events.Event
import velvitro.reader.domain.events.EventItem
import velvitro.reader.domain.events.EventsCalendar
import velvitro.reader.domain.events.ReminderTime

class GetEventsUseCase(private val repository: EventsRepository) {
    operator fun invoke(): Flow<EventsCalendar> = flow { emit(repository.calendar()) }
}

/** Marks the events of the given days as seen, so they no longer count as today's new events. */
class SaveEventsCalendarLastSeen(private val repository: EventsRepository) {
    /**
     * Adds the ids of every event on the given days to those already seen, instead of replacing
     * them.
     */
    operator fun invoke(days: List<EventItem>) =
        repository.setSeenIds(repository.seenIds() + days.flatMap { day -> day.events.map { it.id } })
}

class ClearEventsCalendarLastSeen(private val repository: EventsRepository) {
    operator fun invoke() = repository.setSeenIds(emptySet())
}

/** Keeps the reminder on the event and sets its alarm. */
class SaveReminder(private val repository: EventsRepository, private val alarms: ReminderAlarms) {
    operator fun invoke(event: Event, time: ReminderTime): Flow<Unit> = flow {
        repository.setReminder(event.id, time)
        alarms.set(event, time)
        emit(Unit)
    }
}

class RemoveEventReminder(private val repository: EventsRepository, private val alarms: ReminderAlarms) {
    operator fun invoke(event: Event): Flow<Unit> = flow {
        repository.setReminder(event.id, null)
        alarms.cancel(event.id)
        emit(Unit)
    }
}
