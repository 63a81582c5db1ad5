package com.torrator.qingyan.bean.agent

/**
 * An hour a periodic task can run at: its id (the hour, as digits) and the text shown for it.
 */
data class AgentSubscribeTimeOption(
    val id: String = "",
    val prompt: String = ""
)
