/*
 * Carries a single integer score value for an assistant.
 */
package com.torrator.qingyan.bean.agent

data class AssistantAverageScore(
    val score: Int
)
