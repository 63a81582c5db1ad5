/*
 * Pairs a possibly null search-history result with the keyword that produced it.
 */
package com.torrator.qingyan.history.search

import com.torrator.qingyan.bean.history.SearchHistoryData

data class SearchResult(
    val data: SearchHistoryData?,
    val keyWord: String
)
