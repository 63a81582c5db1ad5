/*
 * Forwards each emitted rotation angle to the activity and maps exactly 180 degrees to 0.
 */
package com.torrator.qingyan

import capture.PreviewHelper
import kotlinx.coroutines.flow.Flow

class RotationCollector(private val activity: CustomCameraActivity) {

    suspend fun collect(collector: Flow<PreviewHelper>) {
        collector.collect { rotationState ->
                    var rotationDegrees: Float = rotationState.rotationDegrees
                    // 180 degrees is treated as no rotation
                    if (rotationDegrees == 180.0f) {
                        rotationDegrees = 0.0f
                    }
                    activity.applyRotation(rotationDegrees)
        }
    }
}
