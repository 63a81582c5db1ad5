/*
 * Holds four required CaptureConfigItem values, one per named key, for
 * ClientConfigData.capture_example.
 */
package com.torrator.qingyan.bean.oaid

data class CaptureConfigData(
    val math: CaptureConfigItem,
    val physics: CaptureConfigItem,
    val starter: CaptureConfigItem,
    val chemistry: CaptureConfigItem,
)
