/*
 * Preview-state transform that turns both the shutter and lens switching off by chaining the two
 * with-calls on the given state.
 */
package com.torrator.qingyan

import app.camera.preview.CameraPreviewScreenViewState

object CameraStateOffState : (CameraPreviewScreenViewState) -> CameraPreviewScreenViewState {
    override operator fun invoke(state: CameraPreviewScreenViewState): CameraPreviewScreenViewState {
        return state.withShutterEnabled(enabled = false).withSwitchLensEnabled(enabled = false)
    }
}
