/*
 * Enabled flag for the shutter button; disabled by default.
 */
package app.camera.preview

data class ShutterButtonViewState(
    val isEnabled: Boolean = false
)
