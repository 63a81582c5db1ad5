package com.torrator.qingyan.bean

/**
 * Negative feedback on one memory.
 */
data class ReqMemoryEvaluate(
    val source: String,
    val memory_id: String
)
