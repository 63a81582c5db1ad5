package com.torrator.qingyan.bean.agent

/**
 * The user's conversations with the LLJ assistant, newest first.
 */
data class LLJHistoryResponse(
    val list: List<History>? = null
) {
    data class History(
        val conversation_id: String? = null
    )
}
