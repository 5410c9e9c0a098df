package adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import velvitro.reader_kotlin.ui.challenges.models.PastDayUI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The past days of a daily challenge, each with the minutes read against the goal; a tap hands the day to the listener. */
class PastDaysAdapter : RecyclerView.Adapter<PastDaysAdapter.DayHolder>() {

    class DayHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var days: List<PastDayUI> = emptyList()
    private var goal = 0
    private var onDayClick: ((PastDayUI) -> Unit)? = null

    fun setDays(days: List<PastDayUI>, goal: Int) {
        this.days = days
        this.goal = goal
        notifyDataSetChanged()
    }

    fun setOnDayClickListener(listener: (PastDayUI) -> Unit) {
        onDayClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayHolder {
        val padding = (parent.resources.displayMetrics.density * 8).toInt()
        return DayHolder(TextView(parent.context).apply { setPadding(padding, padding, padding, padding) })
    }

    override fun onBindViewHolder(holder: DayHolder, position: Int) {
        val day = days[position]
        // A day whose minutes reach the goal is marked done.
        holder.text.text = SimpleDateFormat("EEE d", Locale.getDefault()).format(Date(day.date)) + "\n" + day.consumed + "/" + goal + if (day.consumed >= goal) " ✓" else ""
        holder.itemView.setOnClickListener { onDayClick?.invoke(day) }
    }

    override fun getItemCount() = days.size
}
