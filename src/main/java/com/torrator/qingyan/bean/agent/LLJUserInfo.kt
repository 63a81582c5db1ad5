package com.torrator.qingyan.bean.agent

/**
 * The nickname and sex (1 or 2) the user gave the LLJ assistant.
 */
data class LLJUserInfo(
    val nickname: String = "",
    val sex: Int = 1
)
