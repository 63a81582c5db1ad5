/*
 * Each top-level function here builds a Retrofit Call from RetrofitUtil.getService() for one
 * endpoint and returns it without running it, so the caller chooses when to enqueue or await it,
 * for example with awaitWithAMCallback. Functions that send data put their arguments into a fresh
 * JSONObject, turn it into a string and wrap it as an application/json request body. Functions
 * without a body only pass a plain argument, or nothing, to the service method. Keys and default
 * values are set here, so the server sees exactly what each function puts into its JSONObject.
 */
package com.torrator.qingyan.network

import com.torrator.qingyan.bean.agent.AIImageData
import com.torrator.qingyan.bean.agent.AgentSubscribeResponse
import com.torrator.qingyan.bean.agent.AgentTaskConfig
import com.torrator.qingyan.bean.agent.LLJCallBgmItem
import com.torrator.qingyan.bean.agent.LLJGreetingData
import com.torrator.qingyan.bean.history.PartnerCompleteResultData
import com.torrator.qingyan.bean.history.PartnerCreateBaseInfoData
import com.torrator.qingyan.bean.history.PartnerCreateResultData
import com.torrator.qingyan.bean.history.PartnerTemplateListData
import com.torrator.qingyan.bean.model.AvailableModelsData
import com.torrator.qingyan.bean.points.PointsConsumeModeConfig
import com.torrator.qingyan.bean.taskshare.VerifyTaskShareCodeResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call

/**
 * Passed as the only argument of the service's getAvailableModels call.
 */
private const val TAG_AVAILABLE_MODELS = "available_models"

/**
 * Sends id under assistant_id, while updateAgentTask sends its id under subscribe_id. So create
 * refers to an assistant and update refers to an existing subscription.
 */
fun createAgentTask(
    id: String,
    date: String,
    executeHour: Int,
    repeatRule: String,
    prompt: String,
    subscribeTypeId: String,
    userInput: String,
    email: String,
    modeType: String?
): Call<AMResponseData<Any?>> {
    val body = JSONObject().apply {
        put("assistant_id", id)
        put("first_execute_day", date)
        // JSONObject keeps an Int as a JSON number, so execute_hour is sent as 9, not as "9".
        put("execute_hour", executeHour)
        put("repeat_rule", repeatRule)
        put("prompt", prompt)
        // Only null falls back to "glm4". An empty string is sent unchanged as model_type "".
        if (modeType == null) {
            put("model_type", "glm4")
        } else {
            put("model_type", modeType)
        }
        put("subscribe_type", subscribeTypeId)
        put("user_input", userInput)
        put("email", email)
    }
    // The same serialize-and-wrap step is used by every function here that sends a body.
    return RetrofitUtil.getService().createAgentTask(
        body.toString().toRequestBody("application/json".toMediaType())
    )
}

/**
 * Fills the same fields as createAgentTask, including the "glm4" fallback for a null modeType. The
 * only difference is the subscribe_id key in place of assistant_id.
 */
fun updateAgentTask(
    id: String,
    date: String,
    executeHour: Int,
    repeatRule: String,
    prompt: String,
    subscribeTypeId: String,
    userInput: String,
    email: String,
    modeType: String?
): Call<AMResponseData<Any?>> {
    val body = JSONObject().apply {
        put("subscribe_id", id)
        put("first_execute_day", date)
        put("execute_hour", executeHour)
        put("repeat_rule", repeatRule)
        put("prompt", prompt)
        if (modeType == null) {
            put("model_type", "glm4")
        } else {
            put("model_type", modeType)
        }
        put("subscribe_type", subscribeTypeId)
        put("user_input", userInput)
        put("email", email)
    }
    return RetrofitUtil.getService().updateAgentTask(
        body.toString().toRequestBody("application/json".toMediaType())
    )
}

/**
 * The body holds only subscribe_id. No other field is sent.
 */
fun deleteAgentTask(id: String): Call<AMResponseData<Any?>> {
    val body = JSONObject().apply {
        put("subscribe_id", id)
    }
    return RetrofitUtil.getService().deleteAgentTask(
        body.toString().toRequestBody("application/json".toMediaType())
    )
}

fun queryAgentTask(id: String): Call<AMResponseData<AgentSubscribeResponse>> {
    // The id goes straight to the service method, with no JSON body.
    return RetrofitUtil.getService().queryAgentTask(id)
}

/**
 * Both ids go in one JSON body to the service's readSubscribe method.
 */
fun readAgentTask(subscribeId: String, conversationId: String): Call<AMResponseData<Any?>> {
    val body = JSONObject().apply {
        put("subscribe_id", subscribeId)
        put("conversation_id", conversationId)
    }
    return RetrofitUtil.getService().readSubscribe(
        body.toString().toRequestBody("application/json".toMediaType())
    )
}

/**
 * 获取可用模型版本信息
 */
fun getAvailableModels(): Call<AMResponseData<AvailableModelsData?>> {
    return RetrofitUtil.getService().getAvailableModels(TAG_AVAILABLE_MODELS)
}

/**
 * 创建伙伴，返回 TA 的基础信息
 */
@Throws(JSONException::class)
fun createPartnerAgent(clawType: String, icon: String?, title: String): Call<AMResponseData<PartnerCreateResultData?>> {
    val body = JSONObject().apply {
        put("claw_type", clawType)
        // org.json drops a key whose value is put as null. Turning a null icon into "" makes sure
        // the request always carries an icon key.
        put("icon", icon ?: "")
        put("title", title)
    }
    return RetrofitUtil.getService().createPartnerAgent(
        body.toString().toRequestBody("application/json".toMediaType())
    )
}

/**
 * 完成创建引导
 */
@Throws(JSONException::class)
fun completeClawAgentGuide(way: String): Call<AMResponseData<PartnerCompleteResultData?>> {
    val body = JSONObject().apply {
        // The way string is sent unchanged as the only field.
        put("way", way)
    }
    return RetrofitUtil.getService().completeClawAgentGuide(
        body.toString().toRequestBody("application/json".toMediaType())
    )
}

/**
 * 获取伙伴创建基准信息
 */
fun getPartnerCreateBaseInfo(): Call<AMResponseData<PartnerCreateBaseInfoData?>> {
    return RetrofitUtil.getService().getPartnerCreateBaseInfo()
}

/**
 * 获取伙伴模板列表
 */
fun getPartnerTemplateList(): Call<AMResponseData<PartnerTemplateListData?>> {
    return RetrofitUtil.getService().getPartnerTemplateList()
}

fun getPointsConsumeModeConfig(): Call<AMResponseData<PointsConsumeModeConfig?>> {
    return RetrofitUtil.getService().getPointsConsumeModeConfig()
}

fun switchPointsConsumeMode(mode: String): Call<AMResponseData<PointsConsumeModeConfig?>> {
    // Sends only the requested mode. The response type is the same PointsConsumeModeConfig that
    // getPointsConsumeModeConfig returns.
    val body = JSONObject().apply {
        put("mode", mode)
    }
    return RetrofitUtil.getService().switchPointsConsumeMode(
        body.toString().toRequestBody("application/json".toMediaType())
    )
}

/**
 * 通过分享码校验任务
 */
fun verifyTaskShareCode(code: String): Call<AMResponseData<VerifyTaskShareCodeResult?>> {
    val body = JSONObject().apply {
        // The share code is sent unchanged in the body and is not checked here.
        put("code", code)
    }
    return RetrofitUtil.getService().verifyTaskShareCode(
        body.toString().toRequestBody("application/json".toMediaType())
    )
}

/**
 * 获取任务配置
 */
fun getAgentTaskConfig(): Call<AMResponseData<AgentTaskConfig?>> {
    return RetrofitUtil.getService().getAgentTaskConfig()
}

/**
 * 获取参考图数据
 */
fun getAIImageData(): Call<AMResponseData<AIImageData?>> {
    // Maps to the service method getReferenceImageData.
    return RetrofitUtil.getService().getReferenceImageData()
}

/**
 * 获取来电秀 BGM 列表
 */
fun getLLJCallBgmList(): Call<AMResponseData<List<LLJCallBgmItem>?>> {
    // Both the response data and the list inside it are declared nullable.
    return RetrofitUtil.getService().getLLJCallBgmList()
}

/**
 * 获取随机打招呼信息
 */
val randomGreetingData: Call<AMResponseData<LLJGreetingData?>>
    get() = RetrofitUtil.getService().getLLJRandomGreeting()
