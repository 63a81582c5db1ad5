/*
 * Drives a search screen over history records, where typed text passed to updateInput is debounced
 * into a first-page remote search, searchHistory runs the same first-page search at once, and
 * loadMoreSearchHistory appends later pages. All three paths share one mutable result list, the
 * current page number, the hasMore flag and the loading flag. Because of that shared state, a
 * first-page search cancels any pending page load and resets the state before refilling the list.
 * Results reach the UI as state objects on SharedFlows. Deleting a record and saving recent
 * keywords to AppConfig as a JSON string list are kept apart from the search state.
 */
package com.torrator.qingyan.history.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.logging.Logger
import app.util3.AppConfig
import app.util3.JsonUtils
import app.util3.ToastUtils
import com.google.gson.reflect.TypeToken
import com.torrator.qingyan.bean.history.SearchHistoryData
import com.torrator.qingyan.network.AMServerException
import com.torrator.qingyan.network.awaitWithAMCallback
import com.torrator.qingyan.network.datasource.HistoryRecordDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchHistoryViewModel : ViewModel() {


    /**
     * The one extra buffer slot lets the non-suspending tryEmit in updateInput succeed while the
     * collector is still busy. If that slot is already full, tryEmit returns false and the new
     * text is dropped.
     */
    private val _query = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * With no replay and no buffer, a state emitted while nothing collects is lost, and emit
     * suspends until every current collector has taken it.
     */
    private val _searchStateFlow = MutableSharedFlow<SearchHistoryState>()
    val searchStateFlow: SharedFlow<SearchHistoryState> = _searchStateFlow

    private val _loadMoreStateFlow = MutableSharedFlow<LoadMoreState>()
    val loadMoreStateFlow: SharedFlow<LoadMoreState> = _loadMoreStateFlow

    // 当前搜索总结果集合 带分页
    private val currentKeywordSearchResultList = mutableListOf<SearchHistoryItem>()

    private val _deleteStateFlow = MutableSharedFlow<DeleteHistoryState>()
    val deleteStateFlow: SharedFlow<DeleteHistoryState> = _deleteStateFlow

    /**
     * Starts as true so a load-more is allowed before any search. It is then set from the server's
     * pagination.hasNext, and a missing pagination counts as no more pages.
     */
    private var hasMore = true

    private var currentPageNum = 1

    /**
     * Blocks overlapping page requests. A new first-page search resets it itself, because
     * cancelling the page job skips the reset at the end of that job.
     */
    private var isLoadingMore = false

    private var loadMoreJob: Job? = null

    init {
        viewModelScope.launch {
            // The pipeline waits for a 300 ms pause in typing and skips a keyword equal to the
            // previous one. mapLatest cancels a search still in flight when newer text arrives.
            // For example, typing "ab" and then "abc" within 300 ms gives a single search for
            // "abc".
            _query.debounce(300).distinctUntilChanged().mapLatest {
                loadMoreJob?.cancel()
                isLoadingMore = false
                currentPageNum = 1
                currentKeywordSearchResultList.clear()
                // An empty keyword only clears the state and makes no request, and the collector
                // turns it into SearchEmpty.
                if (it.isEmpty()) {
                    return@mapLatest SearchResult(null, it)
                }
                _searchStateFlow.emit(SearchHistoryState.SearchHistoryStart)
                val response = withContext(Dispatchers.IO) {
                    search(currentPageNum, it)
                }
                SearchResult(response, it)
            }.collect {

                if (it.keyWord.isEmpty()) {
                    _searchStateFlow.emit(SearchHistoryState.SearchEmpty)
                } else if (it.data == null) {
                    _searchStateFlow.emit(SearchHistoryState.SearchHistoryFailed)
                } else {
                    hasMore = it.data.pagination?.hasNext ?: false
                    val result = it.data.results ?: emptyList()

                    for (data in result) {
                        currentKeywordSearchResultList.add(
                            SearchHistoryItem.SearchResultItem(
                                data, it.keyWord
                            )
                        )
                    }

                    _searchStateFlow.emit(SearchHistoryState.SearchHistorySuccess(currentKeywordSearchResultList))
                }

            }


        }

    }

    /**
     * Asks for the given page, starting at 1, with 20 items per page. Every exception is logged
     * and turned into null, so callers read null as failure.
     */
    private suspend fun search(pageNum: Int, keyword: String): SearchHistoryData? {
        return try {
            HistoryRecordDataSource.searchHistory(pageNum, 20, keyword).awaitWithAMCallback()
        } catch (e: AMServerException) {
            Logger.e(
                "SearchHistoryViewModel",
                "search failed errorCode: ${e.errorCode}, errorMsg: ${e.msg}",
                e
            )
            null
        } catch (e: Exception) {
            Logger.e("SearchHistoryViewModel", "search failed", e)
            null
        }
    }

    /**
     * 删除
     */
    fun deleteHistoryRecord(recordId: String, index: Int) {
        // The index passed in only travels back in the success state so the UI can remove that
        // row. The shared search list is not changed here.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                _deleteStateFlow.emit(DeleteHistoryState.DeleteHistoryStart)
                try {
                    HistoryRecordDataSource.deleteHistoryRecords(listOf(recordId))
                        .awaitWithAMCallback()
                    _deleteStateFlow.emit(DeleteHistoryState.DeleteHistorySuccess(index))
                } catch (e: AMServerException) {
                    Logger.e("SearchHistoryViewModel", "deleteHistoryRecords failed", e)
                    _deleteStateFlow.emit(DeleteHistoryState.DeleteHistoryFailed)
                } catch (e: Exception) {
                    Logger.e("SearchHistoryViewModel", "deleteHistoryRecords failed", e)
                    _deleteStateFlow.emit(DeleteHistoryState.DeleteHistoryFailed)
                }
            }
        }
    }

    // 尝试加载更多
    fun loadMoreSearchHistory(input: String) {
        // Does nothing once the last page has arrived or while a page request is running.
        if (!hasMore) return
        if (isLoadingMore) return
        isLoadingMore = true
        loadMoreJob = viewModelScope.launch {
            // 将加载item放到集合中
            currentKeywordSearchResultList.add(SearchHistoryItem.SearchLoadingItem)
            _loadMoreStateFlow.emit(LoadMoreState(currentKeywordSearchResultList))

            run {
                // currentPageNum moves forward only on success, so a failed page is asked for
                // again next time. For example, if page 2 fails after page 1, currentPageNum stays
                // 1 and the next call requests page 2 again.
                val nextPageNum = currentPageNum + 1
                val response = withContext(Dispatchers.IO) { search(nextPageNum, input) }
                // 加载完毕，删除加载item
                currentKeywordSearchResultList.remove(SearchHistoryItem.SearchLoadingItem)
                if (response == null) {
                    _loadMoreStateFlow.emit(LoadMoreState(currentKeywordSearchResultList))
                    // On failure the list is sent back without the placeholder, and a toast tells
                    // the user.
                    ToastUtils.showToastAsync("加载失败，请检查网络设置或稍后重试 ")
                } else {
                    currentPageNum = nextPageNum
                    hasMore = response.pagination?.hasNext == true
                    val result = response.results ?: emptyList()

                    for (data in result) {
                        currentKeywordSearchResultList.add(
                            SearchHistoryItem.SearchResultItem(
                                data, input
                            )
                        )
                    }
                    _loadMoreStateFlow.emit(LoadMoreState(currentKeywordSearchResultList))
                }
                // This line is reached only if the job was not cancelled.
                isLoadingMore = false
            }
        }
    }

    /**
     * 保存搜索记录
     */
    fun saveSearchRecord(input: String) {
        // Recent keywords are kept as a JSON list of strings, newest first, with at most 10
        // entries.
        val searchHistory = AppConfig.getInstance().searchHistory
        try {
            if (searchHistory!!.isEmpty()) {
                val saveStringList = listOf(input)
                AppConfig.getInstance().searchHistory = JsonUtils.toJson(saveStringList)
            } else {
                //先转list 然后固定放到0 之后再转json保存
                val type = object : TypeToken<MutableList<String>>() {}.type
                val currentSavedList = JsonUtils.fromJson<MutableList<String>>(searchHistory, type)
                val containsThisRecord = currentSavedList.contains(input)
                if (containsThisRecord) {
                    // A repeated keyword moves to the front and the size stays the same.
                    currentSavedList.removeAt(currentSavedList.indexOf(input))
                    currentSavedList.add(0, input)
                } else {
                    currentSavedList.add(0, input)
                    // For example, a full list of 10 grows to 11 when the new keyword is inserted,
                    // and then the oldest entry at the end is dropped.
                    if (currentSavedList.size > 10)
                        currentSavedList.removeAt(currentSavedList.size - 1)
                }
                AppConfig.getInstance().searchHistory = JsonUtils.toJson(currentSavedList)
            }


        } catch (e: Exception) {
            // A null stored value, or a value that cannot be parsed, ends up here, and nothing is
            // saved.
            Logger.e("SearchHistoryViewModel", "parse history search record failed", e)
        }

    }

    /**
     * 搜索历史记录
     */
    fun searchHistory(input: String) {
        // Runs the first-page search at once, skipping both the debounce and the repeated-keyword
        // check. Unlike the typing path, an empty input is still sent to the server.
        viewModelScope.launch {
            loadMoreJob?.cancel()
            isLoadingMore = false
            withContext(Dispatchers.IO) {
                _searchStateFlow.emit(SearchHistoryState.SearchHistoryStart)
                currentPageNum = 1
                currentKeywordSearchResultList.clear()
                val response = search(currentPageNum, input)

                if (response == null) {
                    _searchStateFlow.emit(SearchHistoryState.SearchHistoryFailed)
                } else {
                    hasMore = response.pagination?.hasNext == true
                    val result = response.results ?: emptyList()

                    for (data in result) {
                        currentKeywordSearchResultList.add(
                            SearchHistoryItem.SearchResultItem(
                                data, input
                            )
                        )
                    }
                    _searchStateFlow.emit(SearchHistoryState.SearchHistorySuccess(currentKeywordSearchResultList))
                }
            }
        }
    }


    /**
     * 更新搜索keyword
     */
    fun updateInput(input: String) {
        // Feeds the debounced pipeline started in init, so a call here may never cause a search if
        // newer text follows within 300 ms.
        _query.tryEmit(input)
    }

    companion object {
        private const val MAX_HISTORY_RECORD_NUM = 10
        private const val SEARCH_PAGE_SIZE = 20
        private const val TAG = "SearchHistoryViewModel"
    }

}
