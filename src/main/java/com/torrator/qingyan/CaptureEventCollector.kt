/*
 * Applies each CameraEvent to the activity by emitting the current cameraState value, updated
 * through one of the preview transform objects. Processing clears photoUri before the update.
 * PhotoTaken stores the result uri and then refreshes the captured picture. CaptureFailed logs the
 * error, restarts the preview on the same view, and then re-enables the controls.
 */
package com.torrator.qingyan

import kotlinx.coroutines.flow.FlowCollector
import app.logging.Logger
import app.chat.state.CameraEvent

class CaptureEventCollector(private val activity: CustomCameraActivity) : FlowCollector<CameraEvent> {
    override suspend fun emit(value: CameraEvent) {
        this.activity.invokeTyped(value)
    }

    suspend fun CustomCameraActivity.invokeTyped(value: CameraEvent) {
        if (value == CameraEvent.Enabled) {
            cameraState.emit(cameraState.value.updatePreview(CustomCameraActivityCaptureEnabledState))
        } else if (value == CameraEvent.Processing) {
            // Drops the uri of any earlier photo while the new capture is in progress.
            photoUri = null
            cameraState.emit(cameraState.value.updatePreview(CustomCameraActivityProcessingState))
        } else if (value == CameraEvent.Disabled) {
            cameraState.emit(cameraState.value.updatePreview(CustomCameraActivityCaptureDisabledState))
        } else if (value is CameraEvent.PhotoTaken) {
            cameraState.emit(cameraState.value.updatePreview(CustomCameraActivityPhotoTakenState))
            val result = value.result
            // Set before refreshCapturedPicture runs.
            photoUri = result.uri
            refreshCapturedPicture()
        } else if (value is CameraEvent.CaptureFailed) {
            Logger.e(tag = "CustomCameraActivity", message = "CaptureFailed Couldn't take photo", throwable = value.error)
            // The preview is started again before the failed-state update switches the shutter and
            // lens back on.
            viewModel.startPreview(activity = this, previewView = binding.previewView)
            cameraState.emit(cameraState.value.updatePreview(CustomCameraActivityCaptureFailedState))
        }
    }
}
