/*
 * Preview-state transform applied after a photo is taken that leaves both the shutter and lens
 * switching turned on.
 */
package com.torrator.qingyan

import app.camera.preview.CameraPreviewScreenViewState

object CustomCameraActivityPhotoTakenState : (CameraPreviewScreenViewState) -> CameraPreviewScreenViewState {
    override operator fun invoke(state: CameraPreviewScreenViewState): CameraPreviewScreenViewState {
        return state.withShutterEnabled(enabled = true).withSwitchLensEnabled(enabled = true)
    }
}
