// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview, served
// only by JitPack): the members CustomCalendarView calls. Shows one month: a title line and a
// seven-column grid of its days (weeks start on the locale's first day), each text made by the
// formatters; setCurrentDate changes the month shown.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar

open class MaterialCalendarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val title = TextView(context).apply { gravity = Gravity.CENTER }
    private val days = GridLayout(context).apply { columnCount = 7 }
    private var dayFormatter = DayFormatter { it.day.toString() }
    /**
     * The default title is the month and year in digits here, unlike the library, whose default
     * writes the month's name and the year.
     */
    private var titleFormatter = TitleFormatter { "${it.month}/${it.year}" }

    var currentDate: CalendarDay = CalendarDay.today().copy(day = 1)
        private set

    init {
        orientation = VERTICAL
        addView(title)
        addView(days)
        render()
    }

    fun setDayFormatter(formatter: DayFormatter) {
        dayFormatter = formatter
        render()
    }

    fun setTitleFormatter(formatter: TitleFormatter) {
        titleFormatter = formatter
        render()
    }

    fun setCurrentDate(day: CalendarDay) {
        currentDate = day.copy(day = 1)
        render()
    }

    private fun render() {
        title.text = titleFormatter.format(currentDate)
        days.removeAllViews()
        val calendar = Calendar.getInstance().apply {
            clear()
            set(currentDate.year, currentDate.month - 1, 1)
        }
        val blanks = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.firstDayOfWeek + 7) % 7
        repeat(blanks) { days.addView(TextView(context)) }
        for (day in 1..calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            days.addView(TextView(context).apply {
                gravity = Gravity.CENTER
                text = dayFormatter.format(currentDate.copy(day = day))
            })
        }
    }
}
