/*
 * Holds one bot entry with its greeting and a list of history items.
 */
package com.torrator.qingyan.bean.history

/**
 * Properties carry no name annotations, so their snake_case names are the raw keys.
 */
data class Bot(
    val key: String,
    val name: String,
    val summary: String,
    val avatar: String,
    val background_color: String,
    val conversation_id: String,
    val greeting: Greeting,
    val sub_list: List<XiaoZhiHistoryData>,
    val has_more: Boolean,
    val role_id: Int,
    val update_time: Long,
    val prompt: String,
    val unread_count: Int,
    val is_top: Boolean,
    val chat_mode: String,
    val scene : String
)
