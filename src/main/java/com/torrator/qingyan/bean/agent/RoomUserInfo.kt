package com.torrator.qingyan.bean.agent

/**
 * One side's connection to an RTC room: its user id and token.
 */
data class RoomUserInfo(
    val user_id: String? = null,
    val token: String? = null
)
