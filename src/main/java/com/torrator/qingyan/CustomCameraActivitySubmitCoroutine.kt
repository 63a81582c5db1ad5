/*
 * Suspending step that passes a tap's FocusPoint to the camera activity's view model, which
 * focuses there.
 */
package com.torrator.qingyan

import focus.FocusPoint

internal class CustomCameraActivitySubmitCoroutine(
    private val activity: CustomCameraActivity,
    private val point: FocusPoint
) {
    suspend fun run() {
        val viewModel = CustomCameraActivity.getViewModel(activity)
        viewModel.focusAt(point)
    }
}
