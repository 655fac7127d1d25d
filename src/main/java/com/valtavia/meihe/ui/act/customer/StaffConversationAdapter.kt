/*
 * Binds a fixed list of StaffConversation rows into item_staff_conversation views. Each bind
 * resets the avatar to a default icon and loads the remote one when given, then fills the name,
 * preview, status label and handling agent, and shows an unread badge. The list is only read by
 * position and is never changed here. statusLabel sits in the companion, so it can be called
 * without an adapter instance.
 */
package com.valtavia.meihe.ui.act.customer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R

/**
 * The workbench's conversation rows; a tap hands the row to onClick.
 */
class StaffConversationAdapter(
    private val rows: List<StaffConversation>,
    private val onClick: (StaffConversation) -> Unit
) : RecyclerView.Adapter<StaffConversationAdapter.Holder>() {

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_staff_conversation, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        holder.view.findViewById<ImageView>(R.id.staff_row_avatar).let { avatar ->
            avatar.setImageResource(R.mipmap.pic_header_default_icon)
            if (row.avatar.isNotBlank()) ImageUtil.getInstance().loadImage(holder.view.context, avatar, row.avatar)
        }
        holder.view.findViewById<TextView>(R.id.staff_row_name).text = row.customerName
        holder.view.findViewById<TextView>(R.id.staff_row_preview).text = row.preview
        holder.view.findViewById<TextView>(R.id.staff_row_status).text = statusLabel(row.status)
        // An empty staff name gives an empty label rather than a bare prefix.
        holder.view.findViewById<TextView>(R.id.staff_row_staff).text = if (row.currentStaffName.isEmpty()) "" else "接待：${row.currentStaffName}"
        holder.view.findViewById<TextView>(R.id.staff_row_unread).apply {
            // Counts are capped for display: 150 shows "99+", 7 shows "7". Zero or negative hides
            // the badge.
            text = if (row.unread > 99) "99+" else row.unread.toString()
            visibility = if (row.unread > 0) View.VISIBLE else View.GONE
        }
        // The listener captures this row, so a recycled holder reports the row it currently shows.
        holder.view.setOnClickListener { onClick(row) }
    }

    class Holder(val view: View) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * Maps the three known status codes to display words; any other value, including an empty
         * one, is shown unchanged.
         */
        fun statusLabel(status: String): String = when (status) {
            "waiting" -> "等待接入"
            "active" -> "进行中"
            "closed" -> "已结束"
            else -> status
        }
    }
}
