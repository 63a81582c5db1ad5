package com.torrator.qingyan.bean

/**
 * Deletes every memory of the given source.
 */
data class ReqDeleteAllMemory(
    val source: String
)
