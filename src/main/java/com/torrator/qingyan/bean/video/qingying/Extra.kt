/*
 * Immutable pair of client_platform and client_channel; equality compares both values.
 */
package com.torrator.qingyan.bean.video.qingying

data class Extra(
    val client_platform: String,
    val client_channel: String
)
