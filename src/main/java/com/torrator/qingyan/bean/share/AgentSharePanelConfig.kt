/*
 * One share panel entry: a lookup key, a display title and an Int icon.
 */
package com.torrator.qingyan.bean.share

data class AgentSharePanelConfig(
    val key: String,
    val title: String,
    val icon: Int
)
