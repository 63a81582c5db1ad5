package app.agent.periodictask

import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The suggestion chips under the input of the periodic task dialog: each shows its title and hands
 * the tapped item to onClick.
 */
class TagAdapter(private val onClick: (TagItem) -> Unit) : RecyclerView.Adapter<TagAdapter.Holder>() {
    private val items = ArrayList<TagItem>()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setItems(list: List<TagItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(chipView(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.text.text = item.title
        holder.text.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}

/** A plain text chip: padded, grey background, the selected one blue. */
internal fun chipView(parent: ViewGroup): TextView = TextView(parent.context).apply {
    val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt()
    setPadding(pad, pad / 2, pad, pad / 2)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
    setBackgroundColor(Color.parseColor("#F0F1F5"))
    setTextColor(Color.parseColor("#333333"))
}
