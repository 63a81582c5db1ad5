/*
 * Suspending step that passes the pinch gesture's current scale factor to the camera activity's
 * view model as a zoom ratio.
 */
package com.torrator.qingyan

import android.view.ScaleGestureDetector

internal class CustomCameraActivityZoomCoroutine(
    private val activity: CustomCameraActivity,
    private val detector: ScaleGestureDetector
) {
    suspend fun run() {
        val viewModel = CustomCameraActivity.getViewModel(activity)
        viewModel.applyZoomRatio(detector.scaleFactor)
    }
}
