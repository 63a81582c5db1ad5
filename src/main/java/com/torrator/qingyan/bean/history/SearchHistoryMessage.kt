package com.torrator.qingyan.bean.history

/**
 * One message of a history search hit; matched text is wrapped in highlight tags.
 */
data class SearchHistoryMessage(
    val prompt: String? = null,
    val answer: String? = null,
    val avatar: String? = null,
    val time: String? = null
)
