/*
 * Drives the camera preview from one flow of paired permission events and mode inputs. A denied
 * permission shows a toast. A NOT_READY status marks the shared camera state not ready and asks
 * the view model to load the camera provider. READY binds the camera to the preview view after
 * layout, and the other two statuses are only logged.
 */
package com.torrator.qingyan

import app.chat.state.CameraEventInput
import app.chat.state.CameraModeInput
import capture.CameraStatus
import databinding.ActivityCameraBinding
import kotlinx.coroutines.flow.Flow
import app.logging.Logger
import app.util3.ToastUtils
import app.util3.runWhenLaidOut

class CameraEventModeCollector(private val activity: CustomCameraActivity) {

    suspend fun collect(collector: Flow<Pair<CameraEventInput, CameraModeInput>>) {
        collector.collect { (cameraEvent, cameraMode) ->
            if (cameraEvent != CameraEventInput.Granted &&
                cameraEvent is CameraEventInput.Denied
            ) {
                ToastUtils.showToastAsync("请先授予相机权限，再进入此页面")
            }
            when (cameraMode.status) {
                CameraStatus.NOT_READY -> {
                    Logger.d("CustomCameraActivity", "Camera is not ready")
                    // Emits a copy of the current value with only isCameraReady set to false, so
                    // the other preview fields are kept.
                    activity.getCameraState().emit(
                        activity.getCameraState().value
                            .updateCameraPreviewScreenViewState { it.copy(isCameraReady = false) }
                    )
                    activity.getViewModel().loadCameraProvider()
                }

                CameraStatus.READY -> {
                    Logger.d("CustomCameraActivity", "Camera is ready")
                     val binding: ActivityCameraBinding = activity.getBinding()
                     // Binding is deferred through runWhenLaidOut until the preview view has been
                     // laid out.
                     binding.previewView.runWhenLaidOut { activity.bindCameraToPreview() }
                }

                CameraStatus.PREVIEW_ACTIVE -> {
                    Logger.d("CustomCameraActivity", "Camera preview is active")
                }

                CameraStatus.PREVIEW_STOPPED -> {
                    Logger.d("CustomCameraActivity", "Camera preview is stopped")
                }
            }
        }
    }
}
