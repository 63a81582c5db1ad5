/*
 * Tells DiffUtil how to match and compare search rows when ListAdapter diffs a newly submitted
 * list against the old one.
 */
package com.torrator.qingyan.history.search

import androidx.recyclerview.widget.DiffUtil

/**
 * 搜索结果数据对比类
 */
class SearchHistoryDiffCallback : DiffUtil.ItemCallback<SearchHistoryItem>() {
    override fun areItemsTheSame(oldItem: SearchHistoryItem, newItem: SearchHistoryItem): Boolean {
        return when {
            // The loading row is a single object, so any two loading rows count as the same row.
            oldItem is SearchHistoryItem.SearchLoadingItem && newItem is SearchHistoryItem.SearchLoadingItem -> true
            // Result rows are matched by conversationId alone, so a row whose data changed for the
            // same conversation is updated in place.
            oldItem is SearchHistoryItem.SearchResultItem && newItem is SearchHistoryItem.SearchResultItem -> oldItem.data.conversationId == newItem.data.conversationId
            else -> false
        }
    }

    override fun areContentsTheSame(oldItem: SearchHistoryItem, newItem: SearchHistoryItem): Boolean {
        return if (oldItem is SearchHistoryItem.SearchResultItem && newItem is SearchHistoryItem.SearchResultItem) {
            // Only data is compared and keyWord is ignored, so a new keyword with equal data does
            // not rebind the row.
            oldItem.data == newItem.data
        } else if (oldItem is SearchHistoryItem.SearchLoadingItem && newItem is SearchHistoryItem.SearchLoadingItem) {
            true
        } else {
            false
        }
    }
}
