package com.torrator.qingyan.bean.agent

import com.google.gson.annotations.SerializedName

/**
 * The periodic tasks of an assistant.
 */
data class AgentSubscribeResponse(
    @SerializedName("subscribe_list") val subscribeList: List<AgentSubScribeItem>? = null
)
