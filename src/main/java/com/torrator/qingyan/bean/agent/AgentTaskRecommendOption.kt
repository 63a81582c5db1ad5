package com.torrator.qingyan.bean.agent

import com.google.gson.annotations.SerializedName

/**
 * A recommended kind of periodic task: its tag, the input hint, and the suggestion chips under it.
 */
data class AgentTaskRecommendOption(
    val id: String = "",
    val title: String = "",
    @SerializedName("background_text") val backgroundText: String = "",
    @SerializedName("second_tags") val secondTags: List<String> = listOf()
)
