/*
 * Feeds a RecyclerView with memory rows, or, when the list is empty, with a single placeholder row
 * for loading, error or empty. The three flags and items together decide getItemCount and
 * getItemViewType. The state methods clear items, set one flag and refresh everything, while
 * setItems replaces the list and drops the flags only when the new list has rows. Each row
 * collapses long text to DEFAULT_MAX_LINES, measuring its line count once after layout and caching
 * it on the item. Long presses and retry taps are reported through the listener.
 */
package adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.ItemMemoryBean

class MemoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row data, which may be the very list a caller passed to setItems, so outside changes to that
     * list show up here without any notify call.
     */
    private var items: MutableList<ItemMemoryBean> = mutableListOf()

    private var showLoading = false
    private var showError = false
    private var showEmpty = false
    private var loadingView: View? = null

    /**
     * When set, this single view is used for the empty row instead of inflating item_memory_empty.
     */
    private var emptyView: View? = null

    private var listener: MemoryListener? = null
    fun setListener(listener: MemoryListener) {
        this.listener = listener
    }

    /**
     * Callbacks for the host: a long press on a data row, and a tap on the retry control of the
     * error row.
     */
    interface MemoryListener {
        fun onItemLongClick(view: View, item: ItemMemoryBean, index: Int)

        fun onRetry()
    }

    fun clearAndShowEmpty() {
        items.clear()
        showEmpty = true
        showLoading = false
        showError = false
        notifyDataSetChanged()
    }

    /**
     * mem is only checked for null; the row removed is chosen by pos alone. Rows after pos are
     * rebound because each row's click and long-click handlers captured its old position. Example:
     * with 5 rows, removing pos 1 leaves 4 and rebinds positions 1 to 3. Removing the last row
     * switches to the empty placeholder.
     */
    fun removeItem(mem: ItemMemoryBean?, pos: Int) {
        if (mem == null || pos < 0 || pos >= items.size) return
        items.removeAt(pos)
        notifyItemRemoved(pos)
        if (pos < items.size) {
            notifyItemRangeChanged(pos, items.size - pos)
        }
        if (items.isEmpty()) {
            clearAndShowEmpty()
        }
    }

    fun showLoadingState() {
        items.clear()
        showLoading = true
        showError = false
        showEmpty = false
        notifyDataSetChanged()
    }

    fun showErrorState() {
        items.clear()
        showError = true
        showLoading = false
        showEmpty = false
        notifyDataSetChanged()
    }

    /**
     * Returns the live list, so changes made through it reach the adapter without a notify call.
     */
    fun getItems(): MutableList<ItemMemoryBean> {
        return items
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(newItems: MutableList<ItemMemoryBean>) {
        // Clears the list currently held, which may be one a caller passed earlier, unless newItems
        // is that same list. With an empty newItems the flags are left as they were, so a loading,
        // error or empty row already shown stays visible.
        if (newItems !== items) items.clear()
        if (newItems.isNotEmpty()) {
            showError = false
            showLoading = false
            showEmpty = false
            items = newItems
        }
        notifyDataSetChanged()
    }

    /**
     * Only an empty list is guarded, so selectPosition must be a valid index. The rebind then
     * restores full alpha in bind.
     */
    fun clearItemBackground(selectPosition: Int) {
        if (items.isNotEmpty()) {
            items[selectPosition].showItemBg = false
            notifyItemChanged(selectPosition)
        }
    }

    override fun getItemCount(): Int {
        // With no rows, one placeholder row is shown if any state flag is set; otherwise the list
        // shows nothing.
        if (items.isEmpty()) {
            return if (showLoading || showEmpty || showError) 1 else 0
        }
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items.isEmpty()) {
            // Loading wins over error, and any other case gets the empty row.
            when {
                showLoading -> VIEW_TYPE_LOADING
                showError -> VIEW_TYPE_ERROR
                else -> VIEW_TYPE_EMPTY
            }
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_memory, parent, false)
                MemoryViewHolder(view)
            }

            VIEW_TYPE_EMPTY -> {
                // The supplied view is reused as is, and its layout params are reset to full width
                // and content height so it fits as a list row.
                if (emptyView != null) {
                    emptyView!!.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    EmptyViewHolder(emptyView!!)
                } else {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_memory_empty, parent, false)
                    EmptyViewHolder(view)
                }
            }

            VIEW_TYPE_ERROR -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_memory_error, parent, false)
                ErrorViewHolder(view)
            }

            VIEW_TYPE_LOADING -> {
                if (loadingView != null) LoadingViewHolder(loadingView!!)
                else {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_memory_loading, parent, false)
                    LoadingViewHolder(view)
                }

            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_memory, parent, false)
                MemoryViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MemoryViewHolder) {
            holder.bind(items[position], position)
        } else if (holder is ErrorViewHolder) {
            holder.bindRetry()
        } else if (holder is LoadingViewHolder) {
            holder.startLoading()
        }
    }

    /**
     * Resets the text to unlimited lines and hides the toggle, so a reused holder carries no
     * collapse state from its last item before the next bind.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is MemoryViewHolder) {
            holder.getContentView().setMaxLines(Int.MAX_VALUE)
            holder.getMoreView().visibility = View.GONE
        }
    }


    inner class MemoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val contentText: TextView = itemView.findViewById(R.id.tv_item_memory)

        private val moreText: TextView = itemView.findViewById(R.id.tv_item_more)

        fun bind(item: ItemMemoryBean, position: Int) {
            contentText.text = item.memory
            // Lines are unlimited first so that a pending measurement counts every line of the
            // text, not the collapsed count.
            contentText.maxLines = Integer.MAX_VALUE

            if (item.lineCount == null) {
                // Measures once after layout. The holder may have been rebound, or the item
                // removed, before this runs, so it only writes if the holder's position still
                // holds this same object; the rebind then applies the collapsed state. Example: a
                // 5-line text caches 5, which is over 2, so the row shows 2 lines and the toggle.
                contentText.post {
                    val current = adapterPosition
                    if (current == RecyclerView.NO_POSITION || items.getOrNull(current) !== item) {
                        return@post
                    }
                    item.lineCount = contentText.lineCount
                    updateExpandState(item)
                    notifyItemChanged(current)
                }

            } else {
                updateExpandState(item)
            }

            itemView.setOnClickListener {
                // Only rows long enough to show the toggle expand or collapse, and the rebind uses
                // the position captured at bind time.
                if (moreText.visibility == View.VISIBLE) {
                    item.isExpanded = !item.isExpanded
                    notifyItemChanged(position)
                }
            }
            // Dims the row on long press. Alpha returns to full only on a bind where
            // showItemBg is false, such as after clearItemBackground.
            itemView.setOnLongClickListener {
                itemView.alpha = OPACITY
                listener?.onItemLongClick(itemView, item, position)
                return@setOnLongClickListener true
            }
            if (!item.showItemBg) {
                itemView.alpha = NO_OPACITY
            }
        }


        fun getContentView(): TextView {
            return contentText
        }

        fun getMoreView(): TextView {
            return moreText
        }

        /**
         * A null lineCount counts as 0, so the toggle stays hidden until the measurement is
         * cached.
         */
        fun updateExpandState(bean: ItemMemoryBean) {
            contentText.maxLines =
                if (bean.isExpanded) Integer.MAX_VALUE else DEFAULT_MAX_LINES
            moreText.text = if (bean.isExpanded) "收起" else "展开"
            val needExpand = (bean.lineCount ?: 0) > DEFAULT_MAX_LINES
            val drawableEnd = moreText.resources.getDrawable(
                if (bean.isExpanded) {
                    R.drawable.ic_item_memory_more_down
                } else {
                    R.drawable.ic_item_memory_more_up
                }
            )
            moreText.setCompoundDrawablesWithIntrinsicBounds(
                null, null, drawableEnd, null
            )
            moreText.visibility = if (needExpand) View.VISIBLE else View.GONE
        }
    }

    inner class ErrorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val retryButton = itemView.findViewById<TextView>(R.id.tv_error_retry)

        fun bindRetry() {
            // Set on every bind, which replaces the previous click listener.
            retryButton.setOnClickListener {
                listener?.onRetry()
            }
        }


    }

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val loadingIcon = itemView.findViewById<ImageView>(R.id.iv_loading)

        fun startLoading() {
            // Glide loads the drawable into the icon on each bind of the loading row.
            Glide.with(loadingIcon.context).load(R.drawable.login_loading)
                .into(loadingIcon)
        }
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    companion object {
        /**
         * Alpha for a long-pressed row and for a normal one.
         */
        private const val OPACITY = 0.5f
        private const val NO_OPACITY = 1.0f
        /**
         * Collapsed rows show this many lines, and longer texts get the toggle.
         */
        private const val DEFAULT_MAX_LINES = 2
        /**
         * View types, whose values only need to differ from one another.
         */
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_EMPTY = 1
        private const val VIEW_TYPE_ERROR = 2
        private const val VIEW_TYPE_LOADING = 3
    }
}
