/*
 * Zero-argument callback that, on each invocation, restarts the camera preview on the activity's
 * preview view through its view model.
 */
package com.torrator.qingyan

class RebindPreviewAction(private val activity: CustomCameraActivity) : () -> Unit {
    override operator fun invoke() {
        this.activity.rebindPreview()
    }

    private fun CustomCameraActivity.rebindPreview() {
        viewModel.startPreview(activity = this, previewView = binding.previewView)
    }
}
