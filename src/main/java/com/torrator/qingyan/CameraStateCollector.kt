/*
 * Turns each emitted CameraState into UI setup on the camera activity. If the state asks for it,
 * the camera show is reported first. Then the mode label is updated, and the flash and single-mode
 * controls are configured for the mode. Only ExMode and LotsMode touch the crop view, setting its
 * multi-part flag to true and false respectively. A mode outside the listed seven gets only the
 * label update.
 */
package com.torrator.qingyan

import app.belvonor.CameraReporter
import kotlinx.coroutines.flow.FlowCollector
import app.chat.state.CameraMode
import app.chat.state.CameraState

class CameraStateCollector(private val activity: CustomCameraActivity) : FlowCollector<CameraState> {
    override suspend fun emit(value: CameraState) {
        this.activity.invokeTyped(value)
    }

    suspend fun CustomCameraActivity.invokeTyped(value: CameraState) {
        // Reporting is gated per state, so a state with shouldReport false still updates the label
        // and controls.
        if (value.shouldReport) {
            CameraReporter.reportCameraShow(mode = value.mode)
        }
        updateModeLabel(availableMode = value.mode)
        val mode = value.mode
        if (mode == CameraMode.NormalMode) {
            onCameraControlsChanged(showFlash = true, singleMode = false)
        } else if (mode == CameraMode.ExMode) {
            onCameraControlsChanged(showFlash = false, singleMode = true)
            binding.cropView.setMultiPartMode(isMultiPartMode = true)
        } else if (mode == CameraMode.SglMode) {
            onCameraControlsChanged(showFlash = false, singleMode = false)
        } else if (mode == CameraMode.STotMode) {
            onCameraControlsChanged(showFlash = false, singleMode = false)
        } else if (mode == CameraMode.PzyMode) {
            onCameraControlsChanged(showFlash = false, singleMode = false)
        } else if (mode == CameraMode.OtherMode) {
            onCameraControlsChanged(showFlash = false, singleMode = false)
        } else if (mode == CameraMode.LotsMode) {
            onCameraControlsChanged(showFlash = false, singleMode = true)
            binding.cropView.setMultiPartMode(isMultiPartMode = false)
        }
    }
}
