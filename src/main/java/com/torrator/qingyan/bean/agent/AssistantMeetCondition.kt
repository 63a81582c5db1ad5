/*
 * Holds whether a condition applies, together with an integer limit.
 */
package com.torrator.qingyan.bean.agent

data class AssistantMeetCondition(
    val has_condition: Boolean,
    val limit: Int,
)
