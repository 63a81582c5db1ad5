/*
 * Pairs PageData pagination with SearchHistoryItemData results; Gson fills each field from its
 * named JSON key.
 */
package com.torrator.qingyan.bean.history

import com.google.gson.annotations.SerializedName

data class SearchHistoryData(
    @SerializedName("pagination")
    val pagination: PageData? = null,        // 分页信息
    @SerializedName("results")
    val results: List<SearchHistoryItemData>? = null // 结果列表
)
