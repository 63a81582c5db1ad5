package com.torrator.qingyan.bean.agent

import com.google.gson.annotations.SerializedName

/**
 * A periodic task of an assistant: when it first runs, at which hour and how often, what it asks,
 * in which mode, and where the result is mailed.
 */
data class AgentSubScribeItem(
    @SerializedName("subscribe_id") val subscribeId: String = "",
    @SerializedName("first_execute_day") val firstExecuteDay: String = "",
    @SerializedName("execute_hour") val hour: Int = 0,
    @SerializedName("repeat_rule") val repeatRule: String = "",
    @SerializedName("prompt") val prompt: String = "",
    @SerializedName("subscribe_type") val subscribeType: String? = null,
    @SerializedName("user_input") val userInput: String = "",
    @SerializedName("model_type") val modelType: String? = null,
    @SerializedName("email") val email: String = ""
)
