/*
 * Preview-state transform for the capture-disabled event that turns off both the shutter and lens
 * switching on the given state.
 */
package com.torrator.qingyan

import app.camera.preview.CameraPreviewScreenViewState

object CustomCameraActivityCaptureDisabledState : (CameraPreviewScreenViewState) -> CameraPreviewScreenViewState {
    override operator fun invoke(state: CameraPreviewScreenViewState): CameraPreviewScreenViewState {
        return state.withShutterEnabled(enabled = false).withSwitchLensEnabled(enabled = false)
    }
}
