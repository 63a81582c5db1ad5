/*
 * Preview-state transform for the capture-enabled event that turns on both the shutter and lens
 * switching on the given state.
 */
package com.torrator.qingyan

import app.camera.preview.CameraPreviewScreenViewState

object CustomCameraActivityCaptureEnabledState : (CameraPreviewScreenViewState) -> CameraPreviewScreenViewState {
    override operator fun invoke(state: CameraPreviewScreenViewState): CameraPreviewScreenViewState {
        return state.withShutterEnabled(enabled = true).withSwitchLensEnabled(enabled = true)
    }
}
