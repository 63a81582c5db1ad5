/*
 * Maps conversation events to call-status changes on the activity. A reset event reports status 1
 * with empty strings, and an end event reports 99, "business", "16", the same code and tag that
 * ErrorTipCoroutine checks. Every other event is ignored.
 */
package com.torrator.qingyan.llj

import kotlinx.coroutines.flow.FlowCollector

class StateCollector(private val activity: LLJCallActivity) : FlowCollector<ConversationEvent> {

    override suspend fun emit(value: ConversationEvent) {
        handleState(value)
    }

    fun handleState(state: ConversationEvent) {
        if (state == ConversationEvent.ConversationResetEvent) {
            activity.onCallStatusChanged(1, "", "")
        } else if (state == ConversationEvent.ConversationEndEvent) {
            activity.onCallStatusChanged(99, "business", "16")
        }
    }
}
