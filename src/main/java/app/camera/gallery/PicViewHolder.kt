/*
 * Loads the picture with Glide, preferring the local uri; url is used only when uri is null, even
 * if url is null too.
 */
package app.camera.gallery

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import binding.ItemCameraPicBinding

class PicViewHolder(
    private val binding: ItemCameraPicBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun bind(data: PicData) {
        if (data.uri != null) {
            Glide.with(binding.root.context).load(data.uri).into(binding.ivItemPic)
        } else {
            Glide.with(binding.root.context).load(data.url).into(binding.ivItemPic)
        }

    }
}
