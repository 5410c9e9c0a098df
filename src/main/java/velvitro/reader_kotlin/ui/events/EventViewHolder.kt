/*
 * Binds one day's EventItem into a vertical LinearLayout, which bind empties and refills on every
 * call. Each event becomes a horizontal row with a text view and an alarm button. Taps on the text
 * call onEventClicked, and taps on the button call onEventMenuClicked with the button as the
 * anchor. create builds the day container with full-width layout params for the RecyclerView.
 */
package velvitro.reader_kotlin.ui.events

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.velvitro.odiloapp.R
import velvitro.reader.domain.events.Event
import velvitro.reader.domain.events.EventItem
import java.text.DateFormat

/** A day of the events list: one row per event (time, title, place, reminder) with its menu button. */
class EventViewHolder(private val day: LinearLayout, private val listener: Listener) : RecyclerView.ViewHolder(day) {

    /**
     * Implemented by the screen; called once per tap with the event of the tapped row.
     */
    interface Listener {
        fun onEventClicked(event: Event)
        fun onEventMenuClicked(event: Event, anchor: android.view.View)
    }

    fun bind(item: EventItem) {
        // The holder is reused for other days, so rows from the previous bind must go before new
        // ones are added.
        day.removeAllViews()
        val context = day.context
        // 16 dp in pixels: full padding on the sides and half of it above and below each text.
        val padding = (context.resources.displayMetrics.density * 16).toInt()
        // A short time in the device's locale, such as 9:30 AM.
        val time = DateFormat.getTimeInstance(DateFormat.SHORT)
        item.events.forEach { event ->
            val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            val text = TextView(context).apply {
                setPadding(padding, padding / 2, padding, padding / 2)
                // Missing parts are dropped and the rest are joined by line breaks. An all-day
                // event with no location and no reminder shows only its title. A timed event with
                // a reminder shows the time, the title and the reminder text.
                text = listOfNotNull(
                    if (event.allDay) null else event.startDate?.let { time.format(it) },
                    event.title,
                    event.location.ifEmpty { null },
                    event.reminder?.let { context.getString(R.string.EVENTS_REMINDER_SET, it.minutes) },
                ).joinToString("\n")
                setOnClickListener { listener.onEventClicked(event) }
            }
            val menu = ImageButton(context).apply {
                setImageResource(R.drawable.i_alarm_24)
                contentDescription = context.getString(R.string.EVENTS_ADD_REMINDER)
                // The button itself is passed as the anchor, so a menu can open next to it.
                setOnClickListener { listener.onEventMenuClicked(event, it) }
            }
            // A width of 0 with weight 1 lets the text take all the space the button leaves.
            row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(menu)
            day.addView(row)
        }
    }

    companion object {
        fun create(parent: ViewGroup, listener: Listener) = EventViewHolder(
            LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            },
            listener
        )
    }
}
