/*
 * Enabled flag for the switch-lens button; disabled by default.
 */
package app.camera.preview

data class SwitchLensButtonViewState(
    val isEnabled: Boolean = false
)
