package app.agent.periodictask

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Single-choice chips (run mode, recommended tag) of the periodic task dialog: tapping a chip marks
 * it selected, unmarks the others and hands its position and item to onSelected.
 */
class OptionAdapter(
    private val items: List<TagItem>,
    private val onSelected: (Int, TagItem) -> Unit
) : RecyclerView.Adapter<OptionAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(chipView(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.text.text = item.title
        holder.text.isSelected = item.selected
        holder.text.setBackgroundColor(Color.parseColor(if (item.selected) "#2F6BFF" else "#F0F1F5"))
        holder.text.setTextColor(if (item.selected) Color.WHITE else Color.parseColor("#333333"))
        holder.text.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            items.forEach { it.selected = false }
            item.selected = true
            notifyDataSetChanged()
            onSelected(index, item)
        }
    }

    override fun getItemCount(): Int = items.size
}
