/*
 * Compares PicData by full equality in both callbacks, so a change to any field, pageId included,
 * makes DiffUtil treat the entries as different items. The old row is then removed and a new one
 * inserted, instead of being rebound in place.
 */
package app.camera.gallery

import androidx.recyclerview.widget.DiffUtil

class PicDiffCallback : DiffUtil.ItemCallback<PicData>() {
    /**
     * 判断 item 是不是相同，若 true 则调用 areContentsTheSame() 判断
     */
    override fun areItemsTheSame(oldItem: PicData, newItem: PicData): Boolean {
        return isItemSame(oldItem, newItem)
    }

    /**
     * 是否更新 item
     */
    override fun areContentsTheSame(oldItem: PicData, newItem: PicData): Boolean {
        return isContentSame(oldItem, newItem)
    }

    fun isItemSame(oldItem: PicData, newItem: PicData): Boolean {
        return oldItem == newItem
    }

    fun isContentSame(oldItem: PicData, newItem: PicData): Boolean {
        return oldItem == newItem
    }
}
