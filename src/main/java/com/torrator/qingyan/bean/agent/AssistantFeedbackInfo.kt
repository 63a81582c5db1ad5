/*
 * Feedback for one assistant: its id, an integer score and text content.
 */
package com.torrator.qingyan.bean.agent

data class AssistantFeedbackInfo(
    val assistant_id: String,
    val score: Int,
    val content: String,
)
