package bk

/** A patron's calendar (`/patrons/{userId}/events`). */
data class CalendarEvents(val events: List<CalendarEvent> = emptyList())

/** Dates in milliseconds; `bookClubId` is the book club the event belongs to, empty for none. */
data class CalendarEvent(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val startDate: Long = 0,
    val endDate: Long = 0,
    val url: String = "",
    val location: String = "",
    val bookClubId: String = "",
    val allDay: Boolean = false,
)
