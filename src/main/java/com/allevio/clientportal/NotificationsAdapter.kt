/*
 * Shows stored notifications in a RecyclerView, one row per StoredNotification. The adapter keeps
 * its own copy of the list. submitList replaces the copy and redraws every row, while removeAt
 * drops one row with a removal animation. Neither method touches NotificationStore, so the store
 * and the screen only agree when callers apply the same change to both. Each row shows the title,
 * body and a formatted time.
 */
package com.allevio.clientportal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder>() {
    private val items = mutableListOf<StoredNotification>()

    /**
     * The copy is cleared and refilled rather than kept as a reference, so later changes to the
     * caller's list do not affect the adapter.
     */
    fun submitList(next: List<StoredNotification>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    fun removeAt(index: Int) {
        // Out-of-range indexes are ignored instead of throwing.
        if (index in items.indices) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.notificationTitle)
        private val bodyView = itemView.findViewById<TextView>(R.id.notificationBody)
        private val timeView = itemView.findViewById<TextView>(R.id.notificationTime)
        /**
         * The formatter is built once per holder and reused by every bind of that holder.
         */
        private val timeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("", ""))

        fun bind(item: StoredNotification) {
            // A blank title falls back to "Allevio", matching the default NotificationStore.list
            // uses.
            titleView.text = item.title.ifBlank { "Allevio" }
            bodyView.text = item.body
            // A timestamp of zero or less, the default for entries without one, shows a
            // placeholder text instead of a date.
            timeView.text = if (item.timestampMs > 0L) {
                timeFormat.format(Date(item.timestampMs))
            } else {
                "Tarih yok"
            }
            // Accessibility services read this hint for the row instead of the row's text.
            itemView.contentDescription = itemView.context.getString(R.string.notification_swipe_hint)
        }
    }
}
