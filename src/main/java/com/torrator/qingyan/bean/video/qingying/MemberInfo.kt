/*
 * Immutable membership record; expired_at is a Long, status and id Ints.
 */
package com.torrator.qingyan.bean.video.qingying

data class MemberInfo(
    val id: Int,
    val user_id: String,
    val expired_at: Long,
    val is_member: Boolean,
    val status: Int
)
