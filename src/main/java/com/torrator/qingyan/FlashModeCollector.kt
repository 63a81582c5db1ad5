/*
 * Maps each emitted SpeechState onto the flash button. Pause, idle and start show the button with
 * the off, on or auto icon, and stop hides it.
 */
package com.torrator.qingyan

import app.chat.state.SpeechState
import com.torrator.qingyan.camera.R
import kotlinx.coroutines.flow.Flow
import app.util3.hide
import app.util3.show

class FlashModeCollector(private val activity: CustomCameraActivity) {

    suspend fun collect(collector: Flow<SpeechState>) {
        collector.collect { flashState ->
            if (flashState == SpeechState.SpeechPause) {
                 // show is called in each visible branch so that a button hidden by SpeechStop
                 // appears again.
                 activity.getBinding().ivFlashLight.show()
                // Switch flash to off
                 activity.getBinding().ivFlashLight.setImageResource(R.drawable.icon_flash_close)
            } else if (flashState == SpeechState.SpeechIdle) {
                 activity.getBinding().ivFlashLight.show()
                // Switch flash to on
                 activity.getBinding().ivFlashLight.setImageResource(R.drawable.icon_flash_open)
            } else if (flashState == SpeechState.SpeechStart) {
                 activity.getBinding().ivFlashLight.show()
                // Switch flash to auto
                 activity.getBinding().ivFlashLight.setImageResource(R.drawable.icon_flash_auto)
            } else if (flashState == SpeechState.SpeechStop) {
                // Hide flash button
                 activity.getBinding().ivFlashLight.hide()
            }
        }
    }
}
