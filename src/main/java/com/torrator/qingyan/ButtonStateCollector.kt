/*
 * Copies the enabled flags of the last and confirm buttons from each emitted capture screen state
 * onto the activity's views.
 */
package com.torrator.qingyan

import kotlinx.coroutines.flow.Flow
import app.camera.preview.CaptureScreenViewState

class ButtonStateCollector(private val activity: CustomCameraActivity) {

    suspend fun collect(collector: Flow<CaptureScreenViewState>) {
        // Suspends until the flow completes or the calling coroutine is cancelled.
        collector.collect { captureScreenViewState ->
            activity.getBinding().btnLast.setEnabled(
                captureScreenViewState.cameraPreviewScreenViewState.lastButtonState.isEnabled
            )
            activity.getBinding().btnConfirm.setEnabled(
                captureScreenViewState.cameraPreviewScreenViewState.confirmButtonState.isEnabled
            )
        }
    }
}
