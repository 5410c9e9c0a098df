/*
 * Keeps the rows and the mode flag, while the selection itself lives on each UiNotification as
 * isSelected. The selection therefore survives rebinding, but not a new list of objects. Every
 * change to the selection calls onSelectionChanged with the selected rows, and only a real change
 * of mode calls onSelectionModeChanged.
 */
package velvitro.reader_kotlin.ui.notification.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import es.velvitro.odiloapp.databinding.ItemNotificationBinding
import extensions.setVisible
import utils.dateFormat
import velvitro.reader_kotlin.ui.notification.domain.UiNotification
import java.util.Date

/**
 * The notification rows (subject, date, the start of the text; unread ones marked). Out of
 * selection mode a tap opens the notification; in selection mode it toggles the row's selection,
 * and every change of the selection is reported with the rows selected.
 */
@SuppressLint("NotifyDataSetChanged")
class NotificationAdapter(
    private val onNotificationClicked: (UiNotification) -> Unit,
    private val onSelectionChanged: (List<UiNotification>) -> Unit,
    private val onSelectionModeChanged: (Boolean) -> Unit,
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemNotificationBinding) : RecyclerView.ViewHolder(binding.root)

    private var notifications: List<UiNotification> = emptyList()
    private var selectionMode = false

    fun items(): List<UiNotification> = notifications

    fun selected(): List<UiNotification> = notifications.filter { it.isSelected }

    fun setItems(items: List<UiNotification>) {
        notifications = items
        notifyDataSetChanged()
        // A new list reports its selection only in selection mode, so the listener sees what is
        // selected among the new objects.
        if (selectionMode) onSelectionChanged(selected())
    }

    fun setSelectionMode(active: Boolean) {
        // Leaving clears the marks even when the mode is already off. The early return below then
        // skips the mode callback, which keeps a caller that reacts to it by leaving again from
        // looping.
        if (!active) notifications.forEach { it.isSelected = false }
        if (selectionMode == active) return
        selectionMode = active
        notifyDataSetChanged()
        onSelectionModeChanged(active)
    }

    fun selectAll(selected: Boolean) {
        notifications.forEach { it.isSelected = selected }
        notifyDataSetChanged()
        // Reported even outside selection mode.
        onSelectionChanged(selected())
    }

    override fun getItemCount() = notifications.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = notifications[position]
        with(holder.binding) {
            subject.text = notification.subject
            date.text = dateFormat().format(Date(notification.dateCreated))
            // The content is HTML; it is reduced to plain text and trimmed for the preview.
            content.text = HtmlCompat.fromHtml(notification.content, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
            unreadMark.setVisible(notification.unread)
            // The check shows only in selection mode, and its selected state draws the mark.
            check.setVisible(selectionMode)
            check.isSelected = notification.isSelected
            root.setOnClickListener {
                if (selectionMode) {
                    notification.isSelected = !notification.isSelected
                    // Uses bindingAdapterPosition, since the bound position may be stale once rows
                    // have changed.
                    notifyItemChanged(holder.bindingAdapterPosition)
                    onSelectionChanged(selected())
                } else {
                    onNotificationClicked(notification)
                }
            }
        }
    }
}
