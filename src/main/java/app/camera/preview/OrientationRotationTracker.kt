/*
 * Debounces orientation sensor readings into display rotations: each angle becomes a Surface
 * rotation constant, and one that differs from the confirmed rotation is reported through the
 * callback only after staying pending for 500 ms. Turning back to the confirmed rotation drops the
 * candidate. Call start to listen and stop to disable and discard any pending confirmation.
 */
package app.camera.preview

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A class that listens for orientation changes and confirms the rotation of the device after
 * waiting 500ms after it detected a new orientation.
 */
class OrientationRotationTracker(
    private val context: Context,
    private val onRotationConfirmed: (Int) -> Unit
) {

    /**
     * Seeded from the display at construction, so the first callback needs a change from that
     * rotation.
     */
    private var currentRotation = getDisplayRotation()
    private var pendingRotation: Int? = null
    private var confirmJob: Job? = null

    private val orientationListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            val newRotation = toSurfaceRotation(orientation) ?: return
            if (newRotation != currentRotation) {
                // 不要立即响应，要有个延时【确认】
                if (pendingRotation == null || pendingRotation != newRotation) {
                    // A repeated reading of the same candidate leaves the running timer alone, so
                    // the 500 ms counts from its first appearance.
                    pendingRotation = newRotation
                    scheduleConfirmation(newRotation)
                }
            } else {
                // 如果旋转回到当前状态，取消任何正在等待的确认
                cancelPendingConfirmation()
            }
        }
    }

    private fun toSurfaceRotation(orientation: Int): Int? {
        return when {
            // Buckets are 90 degrees wide and inverted: an angle of 90 yields ROTATION_270 and 270
            // yields ROTATION_90; readings outside 0..359 give null and are ignored.
            orientation in 45 until 135 -> Surface.ROTATION_270
            orientation in 135 until 225 -> Surface.ROTATION_180
            orientation in 225 until 315 -> Surface.ROTATION_90
            orientation in 0 until 45 || orientation in 315 until 360 -> Surface.ROTATION_0
            else -> null
        }
    }

    private fun cancelPendingConfirmation() {
        confirmJob?.cancel()
        pendingRotation = null
    }

    fun stop() {
        orientationListener.disable()
        cancelPendingConfirmation()
    }

    fun start() {
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }
    }

    private fun getDisplayRotation(): Int {
        return (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    }

    private fun scheduleConfirmation(rotation: Int) {
        confirmJob?.cancel()
        confirmJob = CoroutineScope(Dispatchers.Main).launch {
            delay(500)
            // Confirms only if this rotation is still the candidate; a cancel in between prevents
            // the callback.
            if (pendingRotation == rotation) {
                currentRotation = rotation
                pendingRotation = null
                onRotationConfirmed(rotation)
            }
        }
    }
}
