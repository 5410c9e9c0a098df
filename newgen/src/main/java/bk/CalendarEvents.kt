package bk

/** A patron's calendar (`/patrons/{userId}/events`). */
data class CalendarEvents(val events: List<CalendarEvent> = emptyList())

data class CalendarEvent(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val startDate: Long = 0,
    val endDate: Long = 0,
    val url: String = "",
)
