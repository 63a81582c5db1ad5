/*
 * Wraps a list of bots with a has_more flag.
 */
package com.torrator.qingyan.bean.history

data class BotList(
    val bot_list: List<Bot>,
    val has_more: Boolean
)
