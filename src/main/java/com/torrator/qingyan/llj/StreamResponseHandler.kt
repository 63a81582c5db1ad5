package com.torrator.qingyan.llj

import com.torrator.qingyan.bean.agent.LLJStreamResponse

class StreamResponseHandler(private val activity: LLJCallActivity) {
    operator fun invoke(response: LLJStreamResponse?) {
        // Null responses are dropped; only non-null ones reach handleStreamData.
        response ?: return
        activity.handleStreamData(response)
    }
}
