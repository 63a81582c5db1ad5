/*
 * Gson-mapped result of one page capture: page identifiers plus one entry per question image.
 */
package com.torrator.qingyan.bean

import com.google.gson.annotations.SerializedName

data class OnceCaptureOutputData(
    @SerializedName("page_id")
    val pageId: String? = null,
    @SerializedName("page_url")
    val pageUrl: String? = null,
    @SerializedName("img_urls")
    val imgUrls: List<OneQuestionOutputData> = emptyList(),
)
