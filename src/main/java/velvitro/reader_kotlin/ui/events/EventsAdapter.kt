/*
 * Feeds a RecyclerView with two view types: header rows showing a day's full date, and day rows
 * bound by EventViewHolder. headerProvider gives a decoration the same header test and header
 * text, so it can draw a sticky copy of the current day. setItems replaces the contents in place
 * and redraws everything.
 */
package velvitro.reader_kotlin.ui.events

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import decoration.HeaderItemDecoration
import es.velvitro.odiloapp.R
import velvitro.reader.domain.events.EventItem
import java.text.DateFormat

/** The events list: a header row for each day header entry, then the day's events (EventViewHolder). */
class EventsAdapter(
    private val items: ArrayList<EventItem>,
    private val context: Context,
    private val listener: EventViewHolder.Listener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the TextView directly, so binding only sets its text.
     */
    private class HeaderHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /** The header rows, for the sticky header drawn over the list. */
    val headerProvider = object : HeaderItemDecoration.HeaderProvider {
        /**
         * Positions outside the list count as not a header instead of throwing.
         */
        override fun isHeader(position: Int) = items.getOrNull(position)?.isHeader() == true

        /**
         * Builds a new header view each time and fills it with the date of the item at that
         * position.
         */
        override fun headerView(parent: RecyclerView, headerPosition: Int): View =
            headerText(parent).apply { text = dateText(items[headerPosition]) }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(newItems: List<EventItem>) {
        // Clears and refills the same ArrayList given to the constructor, so the caller's list
        // changes too.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * The item decides the type. For example, items [header, day, header, day] give types 0, 1, 0,
     * 1.
     */
    override fun getItemViewType(position: Int) = if (items[position].isHeader()) HEADER else DAY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == HEADER) HeaderHolder(headerText(parent)) else EventViewHolder.create(parent, listener)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderHolder -> holder.text.text = dateText(items[position])
            is EventViewHolder -> holder.bind(items[position])
        }
    }

    override fun getItemCount() = items.size

    private fun headerText(parent: ViewGroup) = TextView(context).apply {
        // Full width, with a fixed height taken from the events header dimension.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(R.dimen.events_list_header_height))
        gravity = android.view.Gravity.CENTER_VERTICAL
        val padding = (parent.resources.displayMetrics.density * 16).toInt()
        setPadding(padding, 0, padding, 0)
        // Opaque white, so rows do not show through where the header is drawn over the list.
        setBackgroundColor(0xFFFFFFFF.toInt())
    }

    /**
     * A full date in the device's locale, such as Tuesday, April 12, 1952.
     */
    private fun dateText(item: EventItem) = DateFormat.getDateInstance(DateFormat.FULL).format(item.date)

    private companion object {
        const val HEADER = 0
        const val DAY = 1
    }
}
