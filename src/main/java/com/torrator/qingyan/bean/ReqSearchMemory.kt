package com.torrator.qingyan.bean

/**
 * Searches the memories of a source for a text.
 */
data class ReqSearchMemory(
    val source: String,
    val query: String
)
