/*
 * Keeps the attached-file list and binds each chip. Callers add files with addItems or
 * markUploaded, read the live list with getAllData and empty it with clearItems. A state change
 * made on a listed file's own object shows once refreshItem rebinds that row. On a tap, state 101
 * is routed to onItemReload and any other state to onItemClick. Delete removes the file locally
 * before telling the listener.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.UpFileBean

/**
 * The row of attached files above the input bar (UploadFileManager's list): each chip shows the file
 * name and its upload state (102 uploading, 101 failed: tap to retry, 100 uploaded). The delete
 * button (shown while editable) removes the file from the list first, then tells the listener.
 */
class UploadAdapter : RecyclerView.Adapter<UploadAdapter.Holder>() {

    interface OnItemClickListener {
        fun onItemClick(data: UpFileBean?, position: Int)
        fun onItemDelete(data: UpFileBean?, position: Int)
        fun onItemReload(data: UpFileBean, position: Int)
    }

    private val items = ArrayList<UpFileBean>()
    private var editable = true
    private var listener: OnItemClickListener? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_file_name)
        val state: TextView = view.findViewById(R.id.tv_file_state)
        val delete: ImageView = view.findViewById(R.id.iv_file_del)
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Returns the live list, not a copy, so a caller's edits change the data without any notify
     * call.
     */
    fun getAllData(): MutableList<UpFileBean> = items

    fun addItems(list: List<UpFileBean>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    /** A file that is already uploaded (state 100): updated in place when listed, else appended. */
    fun markUploaded(data: UpFileBean) {
        data.uploadState = 100
        // contains uses UpFileBean's equality; a file that is already listed keeps its place and
        // only gets the new state.
        if (!items.contains(data)) items.add(data)
        notifyDataSetChanged()
    }

    fun refreshItem(data: UpFileBean) {
        val index = items.indexOf(data)
        // A file not in the list gives index -1 and is ignored.
        if (index >= 0) notifyItemChanged(index)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_file, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val data = items[position]
        holder.name.text = data.fileName
        holder.state.text = when (data.uploadState) {
            102 -> "上传中"
            101 -> "上传失败，点击重试"
            else -> data.fileType ?: ""
        }
        holder.delete.visibility = if (editable) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // The position is read at tap time because earlier deletes shift rows; NO_POSITION
            // means the row is leaving, and the tap is dropped.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // The state is read from the captured object when the chip is tapped, so a failure set
            // after binding already routes the tap to reload.
            if (data.uploadState == 101) listener?.onItemReload(data, pos) else listener?.onItemClick(data, pos)
        }
        holder.delete.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // The file is removed before the listener is called, so the listener sees the list
            // without it and gets the index it had: deleting the second of three files passes 1
            // and leaves two.
            items.removeAt(pos)
            notifyItemRemoved(pos)
            listener?.onItemDelete(data, pos)
        }
    }

    override fun getItemCount(): Int = items.size
}
