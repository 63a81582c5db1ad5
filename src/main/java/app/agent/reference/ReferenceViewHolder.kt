/*
 * Draws one reference row: the overlay and check mark appear together only when the item's
 * selected flag is set, and Glide loads the cover.
 */
package app.agent.reference

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torrator.qingyan.bean.agent.ReferenceImageData
import viewbinding.ItemReferenceImageBinding

class ReferenceViewHolder(
    private val binding: ItemReferenceImageBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(data: ReferenceImageData) {
        // Both branches set visibility, so a recycled row never keeps the previous item's
        // highlight.
        if (data.selected) {
            binding.viewSelected.visibility = View.VISIBLE
            binding.ivCheck.visibility = View.VISIBLE
        } else {
            binding.viewSelected.visibility = View.GONE
            binding.ivCheck.visibility = View.GONE
        }
        binding.tvLabel.text = data.label
        Glide.with(binding.root.context).load(data.cover).into(binding.ivCover)
    }
}
