/*
 * Holds three non-null String fields for one entry of CaptureConfigData.
 */
package com.torrator.qingyan.bean.oaid

data class CaptureConfigItem(
    val show_image: String,
    val crop_image: String,
    val text: String,
)
