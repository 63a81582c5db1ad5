/*
 * Holds one assistant value as a string.
 */
package com.torrator.qingyan.bean.agent

data class AssistantInfo(
    val assistant: String
)
