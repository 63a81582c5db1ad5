/*
 * Wraps one feedback record under an info field.
 */
package com.torrator.qingyan.bean.agent

data class AssistantFeedbackInfoWrapper(
    val info: AssistantFeedbackInfo,
)
