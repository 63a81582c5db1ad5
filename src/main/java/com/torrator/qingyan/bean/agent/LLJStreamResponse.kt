package com.torrator.qingyan.bean.agent

/**
 * One "data:" chunk of the LLJ call stream: the room to join, and whether the user hit an activity
 * keyword.
 */
data class LLJStreamResponse(
    val hit_activity_keyword: Boolean? = null,
    val digital_human_info: DigitalHumanInfo? = null
)
