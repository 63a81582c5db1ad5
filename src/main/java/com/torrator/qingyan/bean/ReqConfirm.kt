package com.torrator.qingyan.bean

/**
 * Second confirmation of memories the server asked about ("need_confirm"): the facts, whether to
 * keep them ("true"/"false"), and the memory they came from.
 */
data class ReqConfirm(
    val source: String,
    val facts: List<Any>,
    val confirm: String,
    val history_id: String?,
    val memory_id: String?
)
