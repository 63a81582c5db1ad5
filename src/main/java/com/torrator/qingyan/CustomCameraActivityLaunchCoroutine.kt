/*
 * Asks the camera activity's view model to merge the bitmap and build a URL, using the agent id or
 * an empty string when it is null.
 */
package com.torrator.qingyan

internal class CustomCameraActivityLaunchCoroutine(private val activity: CustomCameraActivity) {
    suspend fun run() {
        val viewModel = CustomCameraActivity.getViewModel(activity)
        val agentId = CustomCameraActivity.getAgentId(activity)
        viewModel.mergeBitmapAndGenerateUrl(this.activity, agentId ?: "")
    }
}
