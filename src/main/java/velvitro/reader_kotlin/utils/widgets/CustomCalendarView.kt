package velvitro.reader_kotlin.utils.widgets

import android.content.Context
import android.util.AttributeSet
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import mp.toTitleText
import zu.toDisplayDigits

class CustomCalendarView : MaterialCalendarView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Both formatters are set only in this constructor, the sole one, so every instance uses
        // them.
        setDayFormatter { formatDayLabel(it) }
        setTitleFormatter { formatTitle(it) }
    }

    private fun formatDayLabel(day: CalendarDay): String {
        return day.day.toString().toDisplayDigits()
    }

    private fun formatTitle(day: CalendarDay): CharSequence {
        // The calendar is set to the first day of the month, and fields left unset come from now;
        // only the month and year are printed.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.YEAR, day.year)
            set(Calendar.MONTH, day.month - 1)
            set(Calendar.DAY_OF_MONTH, 1)
        }

        // Built on each call with the current default locale, so a locale change applies on the
        // next title.
        val formatter = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        return formatter.format(calendar.time).toTitleText()
    }
}
