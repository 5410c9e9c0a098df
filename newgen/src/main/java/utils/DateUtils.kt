/*
 * Formats and compares dates in the device's default locale and time zone, so the same instant can
 * show or compare differently on another device.
 */
package utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Dates of the newer generation's screens, in the device's locale. */
object DateUtils {

    /** A date in milliseconds as the locale's medium date, e.g. "Mar 4, 2024". */
    fun formatDate(millis: Long): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Date(millis))

    /** A date in milliseconds as day/month/year, the form reviews and administrators' notes show. */
    fun getReviewDate(millis: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(millis))

    /**
     * An issue date as the server sends it (year-month-day) as the locale's medium date; text in
     * another form is shown as it came.
     */
    fun getFormatDate(date: String): String {
        // Parsing with Locale.US reads the ASCII digits the server sends whatever the device's
        // language is. A parse failure is caught and the text is returned unchanged.
        val parsed = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date) }.getOrNull()
            ?: return date
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(parsed)
    }

    /** Both dates fall on the same calendar day here. */
    fun isSameDay(first: Date, second: Date): Boolean {
        // The calendars use the default time zone, so the day boundaries are local ones.
        val a = Calendar.getInstance().apply { time = first }
        val b = Calendar.getInstance().apply { time = second }
        // Year and day of year together pin down a day; the year check keeps the same day number
        // in different years apart.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    /** The date's day is over (before today). */
    fun isPast(date: Date): Boolean = date.before(Date()) && !isSameDay(date, Date())
}
