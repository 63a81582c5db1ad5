/*
 * Shows captured pictures in a diffing ListAdapter and passes taps on to the caller. Each holder
 * gets one listener for the picture and one for the delete icon. Both listeners look up the
 * position at tap time, check it against currentList, and log and drop stale taps. A picture tap
 * passes the whole current list plus the index, while delete passes only the index. The adapter
 * never changes currentList itself, so the caller must supply the shorter list.
 */
package app.camera.gallery

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.util3.throttleClicks
import binding.ItemCameraPicBinding
import app.logging.Logger

class CameraCaptureListAdapter(
    private val diffCallback: PicDiffCallback,
    private val onItemClick: (List<PicData>, Int) -> Unit,
    private val onItemDelete: (Int) -> Unit
) : ListAdapter<PicData, PicViewHolder>(diffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PicViewHolder {
        val binding = ItemCameraPicBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = PicViewHolder(binding)
        binding.ivItemPic.throttleClicks {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION && position in 0 until currentList.size) {
                onItemClick(currentList, position)
            } else {
                Logger.d("CameraCaptureListAdapter", "bindingAdapterPosition set item click is invalid")
            }
        }
        binding.ivDelete.throttleClicks {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION && position in 0 until currentList.size) {
                onItemDelete(position)
            } else {
                Logger.d("CameraCaptureListAdapter", "bindingAdapterPosition set delete click is invalid")
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: PicViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }
}
