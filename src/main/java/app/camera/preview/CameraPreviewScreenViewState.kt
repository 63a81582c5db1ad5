/*
 * Immutable view state of the camera preview screen, holding the shutter and switch-lens buttons'
 * enabled flags.
 */
package app.camera.preview

data class CameraPreviewScreenViewState(
    val shutterButtonViewState: ShutterButtonViewState = ShutterButtonViewState(),
    val switchLensButtonViewState: SwitchLensButtonViewState = SwitchLensButtonViewState()
) {
    /**
     * Changes only the shutter's flag and keeps the lens state, so calls chain.
     */
    fun withShutterEnabled(enabled: Boolean): CameraPreviewScreenViewState {
        return this.copy(shutterButtonViewState = shutterButtonViewState.copy(isEnabled = enabled))
    }

    fun withSwitchLensEnabled(enabled: Boolean): CameraPreviewScreenViewState {
        return this.copy(switchLensButtonViewState = switchLensButtonViewState.copy(isEnabled = enabled))
    }
}
