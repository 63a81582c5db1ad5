/*
 * Renders a mixed list of search result rows and loading rows, choosing a view holder by each
 * row's sealed subtype. A tap on a result row passes its data and position to onItemClick. A long
 * press opens a popup menu whose action calls deleteItemCallback with the row's conversation id.
 * Rows must be submitted through ListAdapter so SearchHistoryDiffCallback can diff them, since
 * getItem and currentList both read that submitted list.
 */
package com.torrator.qingyan.history.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ui.popup.ChatPopupHelper
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.history.SearchHistoryItemData
import com.torrator.qingyan.history.viewholder.LoadingViewHolder
import viewbinding.ItemSearchHistoryBinding
import app.logging.Logger

/**
 * Shows search results plus an optional loading row. Callbacks receive the item's adapter position
 * at the time the callback fires.
 */
class SearchHistoryAdapter(
    private val deleteItemCallback: (cvId: String, position: Int) -> Unit,
    private val onItemClick: (searchHistoryBean: SearchHistoryItemData, position: Int) -> Unit
) :
    ListAdapter<SearchHistoryItem, RecyclerView.ViewHolder>(SearchHistoryDiffCallback()) {

    companion object {
        private const val TAG = "SearchHistoryAdapter"

        /**
         * These view type codes are returned by getItemViewType and switched on in
         * onCreateViewHolder, where any code other than TYPE_LOADING builds a result holder.
         */
        private const val TYPE_NORMAL = 0
        private const val TYPE_LOADING = 1
    }

    /**
     * item长按监听
     */
    private fun onItemLongClick(position: Int, root: ViewGroup) {
        // The item is captured at the long press and its position is looked up again when the menu
        // action fires; only result items can be deleted.
        val pressedItem = getItem(position)
        ChatPopupHelper.showSearchResultMenuWithCallback(root.context, root) {
            // indexOf matches by data class equality, and -1 means the row is no longer in the
            // list, so nothing is deleted.
            val currentPosition = currentList.indexOf(pressedItem)
            if (pressedItem is SearchHistoryItem.SearchResultItem && currentPosition != -1) {
                deleteItemCallback.invoke(pressedItem.data.conversationId, currentPosition)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The when is exhaustive over the sealed class, so adding a new row subtype needs a branch
        // here.
        return when (getItem(position)) {
            is SearchHistoryItem.SearchResultItem -> TYPE_NORMAL
            SearchHistoryItem.SearchLoadingItem -> TYPE_LOADING
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_LOADING) {
            val loadingView = inflater.inflate(R.layout.item_loading, parent, false)
            LoadingViewHolder(loadingView)
        } else {
            val binding = ItemSearchHistoryBinding.inflate(inflater, parent, false)
            // The holder supplies the position at event time, and getItem(position) reads the list
            // as it is at that moment.
            SearchHistoryResultHolder(binding, { position ->
                onItemLongClick(position, binding.root)
            }, { position ->
                val item = getItem(position)
                if (item is SearchHistoryItem.SearchResultItem) {
                    onItemClick.invoke(item.data, position)
                } else {
                    Logger.d(TAG, "clicked no normal item")
                }
            })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is SearchHistoryResultHolder) {
            // The cast holds because only SearchResultItem rows map to TYPE_NORMAL, and only
            // TYPE_NORMAL gets a SearchHistoryResultHolder.
            holder.bind(item as SearchHistoryItem.SearchResultItem)
        } else if (holder is LoadingViewHolder) {
            // The loading row is started again on every bind.
            holder.start()
        }
    }
}
