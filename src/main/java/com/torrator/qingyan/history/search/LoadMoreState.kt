/*
 * Carries the rows produced by loading more search results.
 */
package com.torrator.qingyan.history.search

data class LoadMoreState(val searchResult: List<SearchHistoryItem>)
