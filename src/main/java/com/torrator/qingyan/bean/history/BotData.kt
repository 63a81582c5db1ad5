/*
 * Three lists of history items plus a has_more flag.
 */
package com.torrator.qingyan.bean.history

import com.google.gson.annotations.SerializedName

/**
 * results maps to the serialized key "list".
 */
data class BotData(
    @SerializedName("list")
    val results: List<XiaoZhiHistoryData>,
    val has_more: Boolean,
    val top_list: List<XiaoZhiHistoryData>,
    val normal_list: List<XiaoZhiHistoryData>
)
