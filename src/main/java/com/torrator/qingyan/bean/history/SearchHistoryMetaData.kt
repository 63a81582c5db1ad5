package com.torrator.qingyan.bean.history

import com.google.gson.annotations.SerializedName

/**
 * Meta data of a searched conversation: its chat mode and, for a periodic task's conversation, the
 * task and whether its result was read.
 */
data class SearchHistoryMetaData(
    @SerializedName("chat_mode") val chatMode: String? = null,
    @SerializedName("subscribe_id") val subscribeId: String? = null,
    @SerializedName("subscribe_is_read") var subscribeIsRead: Boolean = true
)
