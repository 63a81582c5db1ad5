/*
 * Wraps one nullable string list, so it can be null or empty.
 */
package com.torrator.qingyan.bean.oaid

data class CustomCameraConfigData(
    val common_ocr_list_new: List<String>?,
)
