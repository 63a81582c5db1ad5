/*
 * Describes the outcomes of a search request, and only a success carries the rows to show.
 */
package com.torrator.qingyan.history.search

sealed class SearchHistoryState {
    // 初始状态
    data object SearchHistoryStart : SearchHistoryState()

    // 成功
    data class SearchHistorySuccess(val searchResult: List<SearchHistoryItem>) : SearchHistoryState()

    // 空
    data object SearchEmpty : SearchHistoryState()

    // 搜索失败
    data object SearchHistoryFailed : SearchHistoryState()
}
