/*
 * Builds requests for the assistant sharing and lookup endpoints of the shared Retrofit service
 * and enqueues them, so each result reaches the caller through its AMRetrofitCallback. The share
 * methods put their arguments into a JSON object and post it as an application/json body. The
 * lookup methods pass the id straight to the service. The video and album share paths also catch
 * exceptions and report them to the same callback with code -999, so callers have a single route
 * for failures.
 */
package com.torrator.qingyan.network.datasource

import android.text.TextUtils

import com.torrator.qingyan.bean.agent.Assistant
import com.torrator.qingyan.bean.history.ClawAgentData
import com.torrator.qingyan.bean.share.AssistantShareData
import com.torrator.qingyan.bean.video.qingying.MemberInfo
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil

import org.json.JSONArray
import org.json.JSONObject

import app.util3.AppConfig

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import app.logging.Logger

object AssistantDataSource {
    /**
     * Sends the assistant id with AppConfig's currentDomain, while getAgentContentShare reads a
     * different property, domain, for the same field name.
     */
    fun getAssistantCardShare(assistant_id: String, callback: AMRetrofitCallback<AssistantShareData>) {
        val jsonObject = JSONObject()
        jsonObject.put("assistant_id", assistant_id)
        jsonObject.put("domain", AppConfig.getInstance().currentDomain)
        RetrofitUtil.getInstance().retrofitService.getAssistantCardShare(
            RequestBody.create("application/json".toMediaType(), jsonObject.toString())
        ).enqueue(callback)
    }

    /**
     * Same body as the card share but with no domain field; only assistant_id is sent.
     */
    fun getAssistantShare(assistant_id: String, callback: AMRetrofitCallback<AssistantShareData>) {
        val jsonObject = JSONObject()
        jsonObject.put("assistant_id", assistant_id)
        RetrofitUtil.getInstance().retrofitService.getAssistantShare(
            RequestBody.create("application/json".toMediaType(), jsonObject.toString())
        ).enqueue(callback)
    }

    /**
     * The chat content ids go into history_ids as the given JSONArray, and extras is nested whole
     * under extra. need_image is fixed at 1 on every call.
     */
    fun getAgentContentShare(agentId: String, agentChatContentIds: JSONArray, extras: JSONObject, callback: AMRetrofitCallback<AssistantShareData>) {
        val jsonObject = JSONObject()
        jsonObject.put("assistant_id", agentId)
        jsonObject.put("domain", AppConfig.getInstance().domain)
        jsonObject.put("history_ids", agentChatContentIds)
        jsonObject.put("need_image", 1)

        jsonObject.put("extra", extras)

        RetrofitUtil.getInstance().retrofitService.getAgentContentShare(
            RequestBody.create("application/json".toMediaType(), jsonObject.toString())
        ).enqueue(callback)
    }

    fun getQingyingAgentShare(agentId: String, callback: AMRetrofitCallback<AssistantShareData>) {
        val jsonObject = JSONObject()
        jsonObject.put("assistant_id", agentId)
        RetrofitUtil.getInstance().retrofitService.getQingyingAgentShare(
            RequestBody.create("application/json".toMediaType(), jsonObject.toString())
        ).enqueue(callback)
    }

    /**
     * An empty videoId fails at once with -999 and sends no request. Otherwise the single id is
     * wrapped in a one-element chat_ids array, so "v1" becomes {"chat_ids":["v1"]}.
     */
    fun getVideoShare(videoId: String, callback: AMRetrofitCallback<AssistantShareData>) {
        try {
            if (TextUtils.isEmpty(videoId)) {
                callback.failed(-999, "failed to getVideoShare.e:param is empty.")
                return
            }
            val chatIdsJsonArray = JSONArray()
            chatIdsJsonArray.put(videoId)
            val jsonObject = JSONObject()
            jsonObject.put("chat_ids", chatIdsJsonArray)
            RetrofitUtil.getInstance().retrofitService.getVideoShare(
                RequestBody.create(
                    "application/json".toMediaType(),
                    jsonObject.toString()
                )
            ).enqueue(callback)
        } catch (e: Exception) {
            // Any exception while building or enqueuing is logged and turned into a -999 failure
            // on the callback. Callers therefore see it the same way as a failed request, but it
            // arrives directly from this call rather than from the enqueued one.
            Logger.error("Album failed to getVideoShare")
            callback.failed(-999, "failed to getVideoShare, e:$e")
        }

    }

    /**
     * params must already be a JSON object string, which is parsed and re-serialized before
     * posting. Malformed text such as "abc" throws a JSONException, which the catch below reports
     * as -999 without sending anything.
     */
    fun getAlbumShare(params: String, callback: AMRetrofitCallback<AssistantShareData>) {
        try {
            val jsonObject = JSONObject(params)
            RetrofitUtil.getInstance().retrofitService.getAlbumShare(
                RequestBody.create(
                    "application/json".toMediaType(),
                    jsonObject.toString()
                )
            ).enqueue(callback)
        } catch (e: Exception) {
            Logger.error("Album failed to getAlbumShare")
            callback.failed(-999, "failed to getAlbumShare, e:$e")
        }

    }
    /**
     * Unlike the share calls, these lookups build no JSON body; the id, and the type for member
     * info, go straight to the service method.
     */
    fun getAssistant(assistant_id: String, callback: AMRetrofitCallback<Assistant>){
        RetrofitUtil.getInstance().retrofitService.getAssistant(assistant_id).enqueue(callback)
    }

    fun getClawInfo(assistant_id: String, callback: AMRetrofitCallback<ClawAgentData.ClawData>) {
        RetrofitUtil.getInstance().retrofitService.getClawInfo(assistant_id).enqueue(callback)
    }

    fun getMemberInfo(type: Int, assistant_id: String, callback: AMRetrofitCallback<MemberInfo>) {
        RetrofitUtil.getInstance().retrofitService.getMemberInfo(type, assistant_id).enqueue(callback)
    }
}
