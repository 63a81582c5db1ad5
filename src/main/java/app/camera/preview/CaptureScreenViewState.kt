package app.camera.preview

data class CaptureScreenViewState(
    val cameraPreviewScreenViewState: CameraPreviewScreenViewState = CameraPreviewScreenViewState()
) {
    /**
     * Returns a copy with the nested preview state replaced by block's result.
     */
    fun update(block: (CameraPreviewScreenViewState) -> CameraPreviewScreenViewState): CaptureScreenViewState {
        return this.copy(cameraPreviewScreenViewState = block(this.cameraPreviewScreenViewState))
    }
}
