package com.torrator.qingyan.bean.agent

/**
 * A repeat rule a periodic task can take: its id and the text shown for it.
 */
data class AgentSubscribeRepeatRuleOption(
    val id: String = "",
    val prompt: String = ""
)
