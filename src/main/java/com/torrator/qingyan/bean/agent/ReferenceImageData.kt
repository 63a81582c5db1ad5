package com.torrator.qingyan.bean.agent

/**
 * A reference style for image creation. selected is the list's own state.
 */
data class ReferenceImageData(
    val key: String = "",
    val label: String = "",
    val cover: String = "",
    val category: Int = 0,
    var selected: Boolean = false
)
