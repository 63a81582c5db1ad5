package state

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import app.chat.state.CameraMode

/** Where the camera stands (CustomCameraViewModel). */
enum class CameraStatus { NOT_READY, READY, PREVIEW_ACTIVE, PREVIEW_STOPPED }

/** The camera the screen binds: its status, the lenses the device has and the lens chosen. */
data class CameraUiState(
    val status: CameraStatus = CameraStatus.NOT_READY,
    val cameras: List<Int> = emptyList(),
    val lensFacing: Int = CameraSelector.LENS_FACING_BACK
)

/** A photo being taken. */
sealed class CaptureState {
    data object Idle : CaptureState()
    data object Ready : CaptureState()
    data object Capturing : CaptureState()
    data class Success(val result: ImageCapture.OutputFileResults) : CaptureState()
    data class Error(val exception: ImageCaptureException) : CaptureState()
}

/** The flash as the screen shows it. */
sealed class FlashState {
    data object Auto : FlashState()
    data object On : FlashState()
    data object Off : FlashState()
    data object Unavailable : FlashState()
}

/** The mode chosen on the screen; shouldReport is false for the initial value. */
data class Selected(val mode: CameraMode, val shouldReport: Boolean)

/** A pinch on the preview: the factor to apply to the current zoom. */
data class ZoomEvent(val ratio: Float)
