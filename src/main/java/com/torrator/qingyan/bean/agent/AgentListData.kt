package com.torrator.qingyan.bean.agent

/**
 * A page of assistants that can be mentioned with @.
 */
data class AgentListData(
    val list: List<Assistant> = listOf()
)
