/*
 * Builds requests for conversation history: listing, deleting, renaming and searching records of
 * several kinds through the shared Retrofit service. Two styles coexist here. The callback methods
 * enqueue at once and report through AMRetrofitCallback. The methods that return a Call only build
 * the request and leave the caller to run it and handle the response. List loads pass paging
 * values directly as service arguments, while most write operations post small application/json
 * bodies built with org.json.
 */
package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.history.BotData
import com.torrator.qingyan.bean.history.BotList
import com.torrator.qingyan.bean.history.SearchHistoryData
import com.torrator.qingyan.bean.history.XiaoZhiList
import com.torrator.qingyan.bean.video.qingying.QingyingListData
import com.torrator.qingyan.network.AMResponseData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

object HistoryRecordDataSource {
    /**
     * pageNum and pageSize go to the service unchanged, with no check for zero or negative values.
     */
    fun loadBotListData(pageNum: Int, pageSize: Int, callback: AMRetrofitCallback<BotList>) {
        RetrofitUtil.getInstance().retrofitService.getHistoryRecordList(pageNum, pageSize).enqueue(callback)
    }

    fun loadXiaoZhiListData(pageNum: Int, pageSize: Int, callback: AMRetrofitCallback<XiaoZhiList>) {
        RetrofitUtil.getInstance().retrofitService.getXiaoZhiHistoryRecordList(pageNum, pageSize).enqueue(callback)
    }

    /**
     * requestData is posted verbatim as the body, so the caller must pass JSON that is already
     * serialized.
     */
    fun delHistoryListData(requestData: String, callback: AMRetrofitCallback<Any>?) {
        RetrofitUtil.getInstance().retrofitService.delHistoryRecordList(RequestBody.create("application/json".toMediaType(), requestData)).enqueue(callback)
    }

    /**
     * Each id becomes one element of conversation_ids in list order, so ["a","b"] gives
     * {"conversation_ids":["a","b"]}. An empty list still sends an empty array.
     */
    fun deleteHistoryRecords(conversations: List<String>, callback: AMRetrofitCallback<Any?>){
        val jsonObject = JSONObject()
        val ids = conversations;
        val jsonArray = JSONArray()
        for (id in ids) {
            jsonArray.put(id);
        }
        jsonObject.put("conversation_ids", jsonArray)
        RetrofitUtil.getInstance().retrofitService.deleteHistoryRecords(RequestBody.create("application/json".toMediaType(), jsonObject.toString())).enqueue(callback)
    }

    /**
     * Builds the same body as the callback overload but returns the Call unstarted. The caller
     * decides whether to execute it synchronously or enqueue it, and a Retrofit Call can be run
     * only once.
     */
    @Throws(JSONException::class)
    fun deleteHistoryRecords(conversations: List<String>): Call<AMResponseData<Any?>> {
        val jsonObject = JSONObject()
        val ids = conversations;
        val jsonArray = JSONArray()
        for (id in ids) {
            jsonArray.put(id);
        }
        jsonObject.put("conversation_ids", jsonArray)

        val call = RetrofitUtil.getInstance().retrofitService.deleteHistoryRecords(RequestBody.create("application/json".toMediaType(), jsonObject.toString()))
        return call
    }

    /**
     * The rename variants differ only in endpoint and field names. Conversations and agent
     * conversations send conversation_id and title, groups send group_id and name, and claw agents
     * send agent_id and title.
     */
    @Throws(JSONException::class)
    fun renameConversation(title: String, conversationId: String): Call<AMResponseData<Any?>> {
        val jsonObject = JSONObject()
        jsonObject.put("conversation_id", conversationId)
        jsonObject.put("title", title)

        val call = RetrofitUtil.getInstance().retrofitService.renameConversation(RequestBody.create("application/json".toMediaType(), jsonObject.toString()))
        return call
    }


    @Throws(JSONException::class)
    fun renameAgentMoreConversationTitle(title: String, conversationId: String): Call<AMResponseData<Any?>> {
        val jsonObject = JSONObject()
        jsonObject.put("conversation_id", conversationId)
        jsonObject.put("title", title)

        val call = RetrofitUtil.getInstance().retrofitService.updateAgentMoreConversationTitle(RequestBody.create("application/json".toMediaType(), jsonObject.toString()))
        return call
    }

    /**
     * The title argument is written to the name field here, not to title.
     */
    @Throws(JSONException::class)
    fun renameGroupTitle(title: String, groupId: String): Call<AMResponseData<Any?>> {
        val jsonObject = JSONObject()
        jsonObject.put("group_id", groupId)
        jsonObject.put("name", title)

        val call = RetrofitUtil.getInstance().retrofitService.updateGroupBaseInfo(RequestBody.create("application/json".toMediaType(), jsonObject.toString()))
        return call
    }

    @Throws(JSONException::class)
    fun renameClawAgentTitle(title: String, agentId: String): Call<AMResponseData<Any?>> {
        val jsonObject = JSONObject()
        jsonObject.put("agent_id", agentId)
        jsonObject.put("title", title)

        val call = RetrofitUtil.getInstance().retrofitService.updateClawAgentTitle(RequestBody.create("application/json".toMediaType(), jsonObject.toString()))
        return call
    }

    /**
     * Here paging and the query travel in the JSON body, unlike the list loaders, which pass
     * paging as service arguments. no_highlight is fixed at false on every search.
     */
    @Throws(JSONException::class)
    fun searchHistory(pageNum: Int, pageSize: Int, query: String): Call<AMResponseData<SearchHistoryData?>> {
        val jsonObject = JSONObject()
        jsonObject.put("page_num", pageNum)
        jsonObject.put("page_size", pageSize)
        jsonObject.put("query", query)
        jsonObject.put("no_highlight", false)

        val call = RetrofitUtil.getInstance().retrofitService.searchHistory(RequestBody.create("application/json".toMediaType(), jsonObject.toString()))
        return call
    }

    /**
     * category and paging are passed through unchecked as service arguments rather than a JSON
     * body.
     */
    fun getOtherWorkHistoryList(category: String, pageNum: Int, pageSize: Int, callback: AMRetrofitCallback<QingyingListData>) {
        RetrofitUtil.getInstance().retrofitService.getOtherProductHistoryList(category, pageNum, pageSize).enqueue(callback)
    }

    fun getAllHistoryListData(pageNum: Int, pageSize: Int, assistantId: String, callback: AMRetrofitCallback<BotData>) {
        RetrofitUtil.getInstance().retrofitService.getAllHistoryList(pageNum, pageSize, assistantId).enqueue(callback)
    }

    fun getAllVideoHistoryList(pageNum: Int, pageSize: Int, callback: AMRetrofitCallback<QingyingListData>) {
        RetrofitUtil.getInstance().retrofitService.getAllVideoHistoryList(pageNum, pageSize).enqueue(callback)
    }

    /**
     * Video history deletion passes the single id directly to the service instead of posting a
     * JSON body as delHistoryListData does.
     */
    fun delVideoHistoryListData(id: String, callback: AMRetrofitCallback<Any>?) {
        RetrofitUtil.getInstance().retrofitService.delQingyingHistoryRecordList(id).enqueue(callback)
    }
}
