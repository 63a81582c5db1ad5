/*
 * Shows reference images where a tap marks exactly one item selected, storing the choice in each
 * item's selected flag. setList keeps the caller's list itself, so flags set here change those
 * same objects. A tap logs an analytics event with the item's label, then setSelectedIndex resets
 * every flag and rebinds all rows, and getSelectedItem reads the flags back.
 */
package app.agent.reference

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util3.Analytics
import app.util3.throttleClicks
import com.torrator.qingyan.bean.agent.ReferenceImageData
import viewbinding.ItemReferenceImageBinding

class ReferenceImageAdapter : RecyclerView.Adapter<ReferenceViewHolder>() {
    private var items: ArrayList<ReferenceImageData> = arrayListOf()

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: ArrayList<ReferenceImageData>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReferenceViewHolder {
        val binding = ItemReferenceImageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = ReferenceViewHolder(binding)
        // The listener is attached once per holder, so it reads bindingAdapterPosition at tap time
        // instead of capturing a position, and it ignores NO_POSITION taps on rows that are being
        // removed or are waiting for layout.
        holder.itemView.throttleClicks {
            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val map = mapOf("ct" to "reference_pop_click", "extra" to items[adapterPosition].label)
                Analytics.getInstance().sendPerfWithParams("aidrawing", map)
                setSelectedIndex(adapterPosition)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ReferenceViewHolder, position: Int) {
        val data = items[position]
        holder.bind(data)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedIndex(selectedIndex: Int) {
        for (index in items.indices) {
            items[index].selected = index == selectedIndex
        }
        notifyDataSetChanged()
    }

    fun getSelectedItem(): ReferenceImageData? {
        for (item in items) {
            if (item.selected) {
                return item
            }
        }
        return null
    }


}
