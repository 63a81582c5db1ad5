/*
 * Each request method builds a call on the shared RetrofitUtil service and enqueues it, so
 * Retrofit delivers the result to the callback asynchronously; POST bodies are JSONObjects that
 * jsonBody serialises as application/json. Cloning is handed to AudioUploader instead of the
 * service. The update methods change the list in place, setting each item's status to using or
 * not_using (and isPlaying), and return the same list, or null when given null.
 */
package com.torrator.qingyan.network.datasource

import android.text.TextUtils
import com.torrator.qingyan.bean.tts.TimbreCloneText
import com.torrator.qingyan.bean.tts.TimbreInfoFrom
import com.torrator.qingyan.bean.tts.TimbreItem
import com.torrator.qingyan.bean.tts.TimbreList
import com.torrator.qingyan.bean.tts.TimbrePreCheckInfo
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil
import file.AudioUploader
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The user's TTS voices (digital-human-api/v1/user_tts/...) from the server.
 */
object OnlineTimbreDataSource : TimbreDataSource {

    /** The voice the user has chosen (user_tts/using). */
    override fun getUserSelectTimbre(callback: AMRetrofitCallback<TimbreItem>) {
        RetrofitUtil.getInstance().retrofitService.userSelectTimbre
            .enqueue(callback)
    }

    override fun getStandardText(callback: AMRetrofitCallback<TimbreCloneText>) {
        RetrofitUtil.getInstance().retrofitService.standardText.enqueue(callback)
    }

    override fun timbreCheck(sourceText: String, asrContent: String, callback: AMRetrofitCallback<TimbrePreCheckInfo>) {
        // The reference text goes as source_text and the recognised speech as dest_text.
        val requestParam = JSONObject()
        requestParam.put("source_text", sourceText)
        requestParam.put("dest_text", asrContent)
        RetrofitUtil.getInstance().retrofitService.timbreCheck(jsonBody(requestParam)).enqueue(callback)
    }

    override fun getUserTTSList(callback: AMRetrofitCallback<TimbreList>) {
        RetrofitUtil.getInstance().retrofitService.userTTSList.enqueue(callback)
    }

    override fun getOfficialTTSList(callback: AMRetrofitCallback<TimbreList>) {
        RetrofitUtil.getInstance().retrofitService.officialTTSList.enqueue(callback)
    }

    override fun changeTimbreUsing(timbreItem: TimbreItem, callback: AMRetrofitCallback<Any>) {
        val requestParam = JSONObject()
        requestParam.put("model_voice_id", timbreItem.model_voice_id)
        requestParam.put("type", timbreItem.type)
        RetrofitUtil.getInstance().retrofitService.changeTimbreUsing(jsonBody(requestParam)).enqueue(callback)
    }

    override fun changeTimbreTitle(modelVoiceId: String, title: String, callback: AMRetrofitCallback<Any>) {
        val requestParam = JSONObject()
        requestParam.put("model_voice_id", modelVoiceId)
        requestParam.put("audio_title", title)
        RetrofitUtil.getInstance().retrofitService.changeTimbreTitle(jsonBody(requestParam)).enqueue(callback)
    }

    override fun deleteUserTimbre(modelVoiceId: String, callback: AMRetrofitCallback<Any>) {
        RetrofitUtil.getInstance().retrofitService.deleteUserTimbre(modelVoiceId).enqueue(callback)
    }

    /** The recorded sample goes up as a multipart upload (user_tts/clone). */
    override fun cloneTimbre(path: String, content: String?, asrContent: String?, serverName: String, cloneCallback: AudioUploader.CloneCallback) {
        AudioUploader.get().cloneTimbre(path, content, asrContent, serverName, cloneCallback)
    }

    /**
     * Returns the first selected item, or null for a null list or when none is selected.
     */
    override fun findUsingItem(list: List<TimbreItem>?): TimbreItem? = list?.firstOrNull { it.isSelected() }

    override fun updateTimbreListBySelectDefault(list: List<TimbreItem>?): List<TimbreItem>? {
        // Marks the first item as using and all others as not_using, e.g. three items give using,
        // not_using, not_using; an empty list stays unchanged.
        list?.forEachIndexed { index, item -> item.status = if (index == 0) "using" else "not_using" }
        return list
    }

    override fun updateTimbreListWhenFromOut(timbreInfoFrom: TimbreInfoFrom, list: List<TimbreItem>?): List<TimbreItem>? {
        // Only items whose model_voice_id equals the incoming one become using. TextUtils.equals
        // treats two nulls as equal, so a null incoming id marks every item whose id is also null.
        list?.forEach { it.status = if (TextUtils.equals(it.model_voice_id, timbreInfoFrom.modelVoiceId)) "using" else "not_using" }
        return list
    }

    override fun updateTimbreListWhenBySelect(usingOnly: Boolean, updateTimbreItem: TimbreItem?, list: List<TimbreItem>?): List<TimbreItem>? {
        list?.forEach {
            // With no item given, only the playback flags are cleared and the statuses stay as
            // they were.
            if (updateTimbreItem == null) {
                it.isPlaying = false
            } else {
                val picked = TextUtils.equals(it.model_voice_id, updateTimbreItem.model_voice_id)
                it.status = if (picked) "using" else "not_using"
                // isPlaying is set only on the picked item and only when usingOnly is true; all
                // other items are cleared.
                it.isPlaying = usingOnly && picked
            }
        }
        return list
    }

    /**
     * The JSONObject's toString text becomes the whole body, typed application/json.
     */
    private fun jsonBody(requestParam: JSONObject): RequestBody =
        RequestBody.create("application/json".toMediaType(), requestParam.toString())
}
