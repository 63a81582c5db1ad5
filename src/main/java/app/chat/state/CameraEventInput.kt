package app.chat.state

/**
 * The camera permission as CustomCameraActivity checks it: granted, or denied (with whether the
 * system would show a rationale).
 */
sealed class CameraEventInput {
    data object Granted : CameraEventInput()
    data class Denied(val shouldShowRationale: Boolean) : CameraEventInput()
}
