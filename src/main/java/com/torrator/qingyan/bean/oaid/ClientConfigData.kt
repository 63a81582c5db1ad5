/*
 * Bundles client settings; every field but custom_camera is nullable, so callers must null-check
 * them.
 */
package com.torrator.qingyan.bean.oaid

data class ClientConfigData(
    val privacy: PrivacyItem?,
    val llj_fun: LLJConfig?,
    val capture_example: CaptureConfigData?,
    val custom_camera: CustomCameraConfigData,
    val gudide_tip: GuideTipConfig?,
)
