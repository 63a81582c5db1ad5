package com.torrator.qingyan.bean.history

import com.google.gson.annotations.SerializedName

/**
 * 请求接口，返回的分页信息
 */
data class PageData(
    @SerializedName("current_page")
    val currentPage: Int = 0,
    @SerializedName("has_next")
    val hasNext: Boolean = false,
    @SerializedName("has_prev")
    val hasPrev: Boolean = false,
    @SerializedName("page_size")
    val pageSize: Int = 0,
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("total_pages")
    val totalPages: Int = 0
)
