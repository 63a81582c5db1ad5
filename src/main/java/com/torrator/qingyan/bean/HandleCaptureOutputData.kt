/*
 * Bundles result URLs, string ids and a nullable page id, all defaulted.
 */
package com.torrator.qingyan.bean

data class HandleCaptureOutputData(
    val urls: List<String> = emptyList(),
    val ids: List<String> = emptyList(),
    val pageId: String? = null
)
