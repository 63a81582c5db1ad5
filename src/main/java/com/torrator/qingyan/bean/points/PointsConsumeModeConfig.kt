/*
 * Holds the Gson-mapped points consumption mode settings: a title, a notice with an optional link,
 * and a nullable list of options.
 */
package com.torrator.qingyan.bean.points

import com.google.gson.annotations.SerializedName

data class PointsConsumeModeConfig(
    val title: String? = null,
    val notice: String? = null,
    @SerializedName("notice_link_text")
    val noticeLinkText: String? = null,
    @SerializedName("notice_link_url")
    val noticeLinkUrl: String? = null,
    val options: List<PointsConsumeModeOption>? = null
)
