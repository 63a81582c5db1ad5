/*
 * Preview-state transform for the processing event that turns both the shutter and lens switching
 * on for the given state.
 */
package com.torrator.qingyan

import app.camera.preview.CameraPreviewScreenViewState

object CustomCameraActivityProcessingState : (CameraPreviewScreenViewState) -> CameraPreviewScreenViewState {
    override operator fun invoke(state: CameraPreviewScreenViewState): CameraPreviewScreenViewState {
        return state.withShutterEnabled(enabled = true).withSwitchLensEnabled(enabled = true)
    }
}
