/*
 * Guide tip content plus enable, update time and version, all as nullable strings.
 */
package com.torrator.qingyan.bean.oaid

data class GuideTipConfig(
    val enable: String?,
    val update_time: String?,
    val version: String?,
    val image: String?,
    val title: String?,
    val sub_title: String?,
    val button_text: String?
)
