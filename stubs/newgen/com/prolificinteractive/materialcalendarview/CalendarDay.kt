// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview, served
// only by JitPack): the members CustomCalendarView calls. A day of the calendar; month is 1-based
// as in 2.x.
package com.prolificinteractive.materialcalendarview

import java.util.Calendar

data class CalendarDay(val year: Int, val month: Int, val day: Int) {
    companion object {
        @JvmStatic
        fun today(): CalendarDay = Calendar.getInstance().let {
            CalendarDay(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH))
        }
    }
}

/** Text of one day cell. */
fun interface DayFormatter {
    fun format(day: CalendarDay): String
}

/** Text of the month title, given the month's first day. */
fun interface TitleFormatter {
    fun format(day: CalendarDay): CharSequence
}
