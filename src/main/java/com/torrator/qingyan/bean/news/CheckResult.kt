package com.torrator.qingyan.bean.news

import com.google.gson.annotations.SerializedName

/**
 * Whether a tag the user typed is sensitive.
 */
data class CheckResult(
    @SerializedName("is_sensitive") val isSensitive: Boolean = false
)
