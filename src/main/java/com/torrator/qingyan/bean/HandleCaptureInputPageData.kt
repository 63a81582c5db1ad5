/*
 * Bundles RectF regions, string ids, an agent id and a nullable page id.
 */
package com.torrator.qingyan.bean

import android.graphics.RectF

data class HandleCaptureInputPageData(
    val regionList: List<RectF> = emptyList(),
    val ids: List<String> = emptyList(),
    val agentId: String = "",
    val pageId: String? = null
)
