/*
 * Builds JSON request bodies for voice-call chat, image question splitting, image-to-text and call
 * configuration, and sends them through the Retrofit service from RetrofitUtil. Results go to the
 * caller's AMRetrofitCallback. Most methods read AppConfig at call time: when isCustomBaseUrl() is
 * true, they derive a base URL ending in chatglm/ and ask RetrofitUtil for a service bound to it;
 * otherwise they use its default service. The object keeps no state of its own, so calls can run
 * in any order. Only getLiveQuestionSplitCall returns an unsent Call instead of enqueuing, and
 * only updateLiveChatSceneConfig always uses the default service.
 */
package com.torrator.qingyan.network.datasource

import android.text.TextUtils
import app.util3.AppConfig
import com.torrator.qingyan.bean.QuestionPositionData
import com.torrator.qingyan.bean.haipai.ImageToTextData
import com.torrator.qingyan.bean.voicecall.LiveChatData
import com.torrator.qingyan.bean.voicecall.LiveConfigData
import com.torrator.qingyan.network.AMResponseData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil
import org.json.JSONObject
import retrofit2.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import app.logging.Logger

object LiveCallDataSource {

    fun getLiveChat(
        phone: String,
        isAgoraRtc: Boolean,
        defaultSceneId: String?,
        agentId: String? = null,
        grade:String? = null,
        callback: AMRetrofitCallback<LiveChatData>
    ) {
        val requestParam = JSONObject()
        requestParam.put("phone", phone)
        // voiceType is read from AppConfig on every call rather than passed in, so a change there
        // applies to the next request.
        requestParam.put("voiceType", AppConfig.getInstance().getVoiceType())
        // rtc_type is sent only for the agora case; otherwise the key is absent rather than set to
        // some other value.
        if (isAgoraRtc) {
            requestParam.put("rtc_type", "agora")
        }
        // isEmpty treats both null and an empty string as absent, so default_scene_id is left out
        // in either case.
        if (!TextUtils.isEmpty(defaultSceneId)) {
            requestParam.put("default_scene_id", defaultSceneId)
        }
        // agentId and grade are checked only for null, so an empty string is still sent as an
        // empty value.
        if (agentId!=null){
            requestParam.put("assistant_id",agentId)
        }
        if (grade!=null){
            requestParam.put("grade",grade)
        }
        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())
        if(AppConfig.getInstance().isCustomBaseUrl()){
            // The !! makes a null base URL throw NullPointerException, so the custom-base-URL
            // setting requires a stored URL. A slash is added only when missing, so the join below
            // never doubles it: bases ending in /v1 and in /v1/ both become .../v1/chatglm/.
            var baseUrl = AppConfig.getInstance().getBaseUrl()!!
            baseUrl = if (baseUrl.endsWith("/")){
                baseUrl
            }else{
                "$baseUrl/"
            }
            val url = String.format("%schatglm/",baseUrl)
            Logger.log("janedoe2024  getLiveChat url:$url")
            // The request goes through a service built for the derived URL; the else branch uses
            // RetrofitUtil's default service instead.
            RetrofitUtil.getInstance().getRetrofitService(url).getLiveChat(body)
                .enqueue(callback)
        }else{
            RetrofitUtil.getInstance().getRetrofitService().getLiveChat(body).enqueue(callback)
        }
    }

    /**
     * The imgUrl argument is sent under the img_base64 key exactly as given, with no encoding done
     * here.
     */
    fun getLiveQuestionSplit(
        imgUrl: String,
        last_success_status: Boolean,
        userId: String,
        scanType: String?,
        mode: String,
        rotation: Int,
        callback: AMRetrofitCallback<QuestionPositionData>
    ) {
        val requestParam = JSONObject()
        requestParam.put("img_base64", imgUrl)
        // last_success_status and rotation are put as a JSON boolean and number, not as strings.
        requestParam.put("last_success_status", last_success_status)
        if (!TextUtils.isEmpty(scanType)) {
            requestParam.put("scanType", scanType)
        }
        requestParam.put("user_id", userId)
        requestParam.put("mode", mode)
        requestParam.put("rotation", rotation)
        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())
        if(AppConfig.getInstance().isCustomBaseUrl()){
            var baseUrl = AppConfig.getInstance().getBaseUrl()!!
            baseUrl = if (baseUrl.endsWith("/")){
                baseUrl
            }else{
                "$baseUrl/"
            }
            val url = String.format("%schatglm/",baseUrl)
            Logger.log("janedoe2024  getLiveQuestionSplit url:$url")
            RetrofitUtil.getInstance().getRetrofitService(url).getQuestionSplit(body)
                .enqueue(callback)
        }else{
            RetrofitUtil.getInstance().getRetrofitService().getQuestionSplit(body)
                .enqueue(callback)
        }
    }
    /**
     * Builds the same body as getLiveQuestionSplit plus assistant_id, which is always sent here.
     * The Call is returned unsent, so the caller must execute or enqueue it and may cancel it. The
     * !! throws NullPointerException if the service returns null.
     */
    fun getLiveQuestionSplitCall(
        imgUrl: String,
        last_success_status: Boolean,
        userId: String,
        scanType: String?,
        mode: String,
        rotation: Int,agentId:String
    ):Call<AMResponseData<QuestionPositionData?>> {
        val requestParam = JSONObject()
        requestParam.put("img_base64", imgUrl)
        requestParam.put("last_success_status", last_success_status)
        if (!TextUtils.isEmpty(scanType)) {
            requestParam.put("scanType", scanType)
        }
        requestParam.put("user_id", userId)
        requestParam.put("mode", mode)
        requestParam.put("rotation", rotation)
        requestParam.put("assistant_id",agentId)
        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())
        if(AppConfig.getInstance().isCustomBaseUrl()){
            var baseUrl = AppConfig.getInstance().getBaseUrl()!!
            baseUrl = if (baseUrl.endsWith("/")){
                baseUrl
            }else{
                "$baseUrl/"
            }
            val url = String.format("%schatglm/",baseUrl)
            Logger.log("janedoe2024  getLiveQuestionSplit url:$url")
            return RetrofitUtil.getInstance().getRetrofitService(url).getQuestionSplit(body)!!
        }else{
           return RetrofitUtil.getInstance().getRetrofitService().getQuestionSplit(body)!!
        }

    }

    /**
     * user_id comes from AppConfig rather than a parameter, and method is always the fixed value
     * split.
     */
    fun image2text(imgUrl: String,source:String, callback: AMRetrofitCallback<ImageToTextData>) {
        val requestParam = JSONObject()
        requestParam.put("img_base64", imgUrl)
        requestParam.put("source", source)
        requestParam.put("user_id", AppConfig.getInstance().getUserId())
        requestParam.put("method", "split")
        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())
        if(AppConfig.getInstance().isCustomBaseUrl()){
            var baseUrl = AppConfig.getInstance().getBaseUrl()!!
            baseUrl = if (baseUrl.endsWith("/")){
                baseUrl
            }else{
                "$baseUrl/"
            }
            val url = String.format("%schatglm/",baseUrl)
            Logger.log("janedoe2024  image2text url:$url")
            RetrofitUtil.getInstance().getRetrofitService(url).image2text(body)
                .enqueue(callback)
        }else{
            RetrofitUtil.getInstance().getRetrofitService().image2text(body)
                .enqueue(callback)
        }
    }

    /**
     * Only the user id is sent; the LiveConfigData result arrives asynchronously through callback.
     */
    fun getLiveChatConfig(userId: String, callback: AMRetrofitCallback<LiveConfigData>) {
        val requestParam = JSONObject()
        requestParam.put("user_id", userId)
        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())
        if(AppConfig.getInstance().isCustomBaseUrl()){
            var baseUrl = AppConfig.getInstance().getBaseUrl()!!
            baseUrl = if (baseUrl.endsWith("/")){
                baseUrl
            }else{
                "$baseUrl/"
            }
            val url = String.format("%schatglm/",baseUrl)
            Logger.log("janedoe2024  getLiveChatConfig url:$url")
            RetrofitUtil.getInstance().getRetrofitService(url).getLiveChatConfig(body)
                .enqueue(callback)
        }else{
            RetrofitUtil.getInstance().getRetrofitService().getLiveChatConfig(body)
                .enqueue(callback)
        }
    }

    /**
     * The two interrupt flags are sent as the strings true or false, not as JSON booleans;
     * actor_id is omitted when actorId is empty.
     */
    fun updateLiveChatConfig(
        userId: String,
        aloudInterrupt: Boolean,
        clickInterrupt: Boolean,
        voiceType: String,
        actorId: String,
        callback: AMRetrofitCallback<Any>
    ) {
        val requestParam = JSONObject()
        requestParam.put("user_id", userId)
        requestParam.put("aloud_interrupt", aloudInterrupt.toString())
        requestParam.put("click_interrupt", clickInterrupt.toString())
        requestParam.put("voice_type", voiceType)
        if (!TextUtils.isEmpty(actorId)) {
            requestParam.put("actor_id", actorId)
        }
        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())
        if(AppConfig.getInstance().isCustomBaseUrl()){
            var baseUrl = AppConfig.getInstance().getBaseUrl()!!
            baseUrl = if (baseUrl.endsWith("/")){
                baseUrl
            }else{
                "$baseUrl/"
            }
            val url = String.format("%schatglm/",baseUrl)
            Logger.log("janedoe2024  getLiveChatConfig url:$url")
            RetrofitUtil.getInstance().getRetrofitService(url).updateLiveChatConfig(body)
                .enqueue(callback)
        }else{
            RetrofitUtil.getInstance().getRetrofitService().updateLiveChatConfig(body)
                .enqueue(callback)
        }
    }

    /**
     * Unlike the other methods here, this one never checks isCustomBaseUrl and always posts
     * through the default service.
     */
    fun updateLiveChatSceneConfig(
        userId: String,
        sceneId: String,
        sceneName: String,
        callback: AMRetrofitCallback<Any>
    ) {
        val requestParam = JSONObject()
        requestParam.put("user_id", userId)
        requestParam.put("scene_id", sceneId)
        requestParam.put("scene_name", sceneName)
        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())
        RetrofitUtil.getInstance().getRetrofitService().updateLiveChatSceneConfig(body)
            .enqueue(callback)
    }
}
