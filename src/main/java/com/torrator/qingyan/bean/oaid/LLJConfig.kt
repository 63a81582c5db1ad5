package com.torrator.qingyan.bean.oaid

/**
 * llj配置文件
 */
data class LLJConfig(
    val call_enable: Boolean,
    val modify_info_enable: Boolean,
    val llj_bg: String,
    val input_bg_color: String,
    val bottom_gradient_end_color: String,
    val ai_usagestatement_bg_color: String
)
