package com.torrator.qingyan.bean

/**
 * Deletes one memory; history_id names the conversation it was shown in, when there is one.
 */
data class ReqDeleteMemory(
    val source: String,
    val memory_id: String?,
    val history_id: String? = ""
)
