package com.torrator.qingyan.bean.aiimage

/**
 * How many AI erasures the user has left (overCount) out of totalCount.
 */
data class AIClearInfo(
    val overCount: Int = 0,
    val totalCount: Int = 0
)
