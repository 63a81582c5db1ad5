package com.torrator.qingyan.history.search

/**
 * The states of deleting one search result (SearchHistoryViewModel.deleteHistoryRecord): started,
 * done (with the row's index in the result list), or failed.
 */
sealed class DeleteHistoryState {
    data object DeleteHistoryStart : DeleteHistoryState()

    data class DeleteHistorySuccess(val index: Int) : DeleteHistoryState()

    data object DeleteHistoryFailed : DeleteHistoryState()
}
