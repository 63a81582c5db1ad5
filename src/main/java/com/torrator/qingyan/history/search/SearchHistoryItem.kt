/*
 * Defines the adapter's two row kinds: a keyword-tagged search result and a loading placeholder.
 */
package com.torrator.qingyan.history.search

import com.torrator.qingyan.bean.history.SearchHistoryItemData

sealed class SearchHistoryItem {
    data class SearchResultItem(val data: SearchHistoryItemData, val keyWord: String) :
        SearchHistoryItem()

    data object SearchLoadingItem : SearchHistoryItem()
}
