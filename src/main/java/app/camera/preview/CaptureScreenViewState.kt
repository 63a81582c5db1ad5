package app.camera.preview

data class CaptureScreenViewState(
    val cameraPreviewScreenViewState: CameraPreviewScreenViewState = CameraPreviewScreenViewState(),
    // The device has a front lens to switch to; a photo is being taken.
    val hasFrontCamera: Boolean = false,
    val isCapturing: Boolean = false
) {
    /**
     * Returns a copy with the nested preview state replaced by block's result.
     */
    fun update(block: (CameraPreviewScreenViewState) -> CameraPreviewScreenViewState): CaptureScreenViewState {
        return this.copy(cameraPreviewScreenViewState = block(this.cameraPreviewScreenViewState))
    }
}
