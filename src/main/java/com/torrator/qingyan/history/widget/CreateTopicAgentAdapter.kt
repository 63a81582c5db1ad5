/*
 * Shows agents as rows with an avatar, a name and a radio mark, and keeps at most one selected
 * row, stored as the item's id rather than its position. Tapping a row toggles the selection:
 * tapping the selected row clears it, and tapping any other row moves the selection there. After
 * each tap, every row is rebound and the click callback runs with the tapped item, so the callback
 * can read getSelectedItem to see the new state. setSelected lets a host preselect an id without
 * firing the callback.
 */
package com.torrator.qingyan.history.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.history.ClawAgentData
import app.util3.AppContext

class CreateTopicAgentAdapter(
    private val items: List<ClawAgentData.ClawData>,
    private val onItemClick: (ClawAgentData.ClawData) -> Unit
) : RecyclerView.Adapter<CreateTopicAgentAdapter.VH>() {

    private var selectedId: String? = null

    fun getSelectedItem(): ClawAgentData.ClawData? {
        // The lookup goes by id, so the result is null when no current item carries the stored id,
        // and the first match wins if ids repeat.
        val id = selectedId ?: return null
        return items.find { it.id == id }
    }

    fun setSelected(selectedId: String?) {
        this.selectedId = selectedId
        // Every row is rebound because the previously selected position is not tracked, and both
        // the old and the new row must redraw their radio state.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_create_topic_agent, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val isSelected = item.id == selectedId
        holder.bind(item, isSelected)
        // The listener reads selectedId when the tap happens, not when the row is bound, so a
        // stale bind still toggles correctly.
        holder.itemView.setOnClickListener {
            if (selectedId == item.id) {
                // Deselect if tapping the already selected item
                selectedId = null
            } else {
                selectedId = item.id
            }
            notifyDataSetChanged()
            // The callback runs after selectedId is updated and fires on deselection too, so the
            // host sees null from getSelectedItem after a second tap on the same row.
            onItemClick(item)
        }
    }

    override fun getItemCount() = items.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        private val name: TextView = itemView.findViewById(R.id.tv_name)
        private val radio: ImageView = itemView.findViewById(R.id.iv_radio)

        fun bind(item: ClawAgentData.ClawData, isSelected: Boolean) {
            // The name prefers title, then name, then description, and skips nulls and empty
            // strings; for example, title "" and name "Ava" show "Ava", and all empty values show
            // "".
            name.text = firstNonEmpty(item.title, item.name, item.description)
            name.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_b1))
            // The image prefers cover over icon and is loaded through the application context; the
            // default avatar shows while the image loads and if loading fails.
            Glide.with(AppContext.getInstance().getContext())
                .load(
                    firstNonEmpty(
                        item.cover,
                        item.icon
                    )
                )
                .placeholder(R.drawable.icon_title_avatar_default)
                .error(R.drawable.icon_title_avatar_default)
                .circleCrop()
                .into(avatar)
            radio.isSelected = isSelected
        }

        private fun firstNonEmpty(vararg values: String?): String {
            return values.firstOrNull { !it.isNullOrEmpty() }.orEmpty()
        }
    }
}
