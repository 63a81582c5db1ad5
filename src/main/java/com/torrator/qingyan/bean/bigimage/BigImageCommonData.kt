package com.torrator.qingyan.bean.bigimage

/**
 * What the big image viewer needs to know of where its images come from.
 */
data class BigImageCommonData(
    val conversationId: String = "",
    val historyId: String = "",
    val assistantId: String = ""
)
