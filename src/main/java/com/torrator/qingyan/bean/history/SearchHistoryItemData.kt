/*
 * Describes one search-history conversation. Gson maps each snake_case JSON key through
 * @SerializedName onto a camelCase property, so renaming a property keeps the JSON format.
 */
package com.torrator.qingyan.bean.history

import com.google.gson.annotations.SerializedName

/**
 * Every field except metaData has a non-null default, so a missing key yields an empty string,
 * zero, an empty list or false. messageCount is stored as received and is not computed from
 * messages.
 */
data class SearchHistoryItemData(
    @SerializedName("assistant_id")
    val assistantId: String = "",                                        // 助手ID
    @SerializedName("conversation_id")
    val conversationId: String = "",                                        // 会话ID
    @SerializedName("message_count")
    val messageCount: Int = 0,                                        // 消息数量
    @SerializedName("messages")
    val messages: List<SearchHistoryMessage> = listOf(),                                        // 消息结果
    @SerializedName("meta_data")
    val metaData: SearchHistoryMetaData? = null,                                        // 元数据
    @SerializedName("nearest_time")
    val nearestTime: String = "",                                        // 最近更新时间
    @SerializedName("status")
    val status: Int = 0,                                        // 会话状态
    @SerializedName("title")
    val title: String = "",                                        // 标题
    @SerializedName("user_id")
    val userId: String = "",                                        // 用户ID
    @SerializedName("is_4o")
    val is4o: Boolean = false,
)
