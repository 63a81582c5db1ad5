/*
 * Preview-state transform for a failed capture that turns the shutter and lens switching back on,
 * so another attempt can be made.
 */
package com.torrator.qingyan

import app.camera.preview.CameraPreviewScreenViewState

object CustomCameraActivityCaptureFailedState : (CameraPreviewScreenViewState) -> CameraPreviewScreenViewState {
    override operator fun invoke(state: CameraPreviewScreenViewState): CameraPreviewScreenViewState {
        return state.withShutterEnabled(enabled = true).withSwitchLensEnabled(enabled = true)
    }
}
