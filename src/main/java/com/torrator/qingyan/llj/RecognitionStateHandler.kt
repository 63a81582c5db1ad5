/*
 * Turns speech-recognition events into voice-animation, toast and send actions on the activity. A
 * start event plays the animation, and an error is logged and stops it. A result event either
 * shows a toast or sends the text through the view model, then resets the animation and the
 * button.
 */
package com.torrator.qingyan.llj

import app.util3.show
import app.logging.Logger

class RecognitionStateHandler(private val activity: LLJCallActivity) {
    operator fun invoke(state: SpeechEvent) {

        // Progress is set back to 0 before playing, so each start event animates from the
        // beginning.
        if (state == SpeechEvent.SpeechStartEvent) {
            activity.binding.voiceAnim.setProgress(0.0f)
            activity.binding.voiceAnim.playAnimation()
        } else if (state is SpeechEvent.SpeechErrorEvent) {
            Logger.error(
                "LLJCallActivity",
                "recognize error: ${state.message}, code: ${state.code}"
            )
            activity.binding.voiceAnim.cancelAnimation()
            activity.binding.voiceAnim.setProgress(0.0f)
        } else if (state is SpeechEvent.SpeechResultEvent) {
            val text = state.text

            // An empty result sends nothing and leaves the mic state unchanged; the only visible
            // effect is the toast.
            if (text.isEmpty()) {
                activity.binding.tvToast.show()
                activity.binding.tvToast.text = "我没听到你声儿啊"
            } else {
                // A non-final result is still sent below; the toast only says whether it was cut
                // off by the timeout or by silence.
                if (!state.isFinal) {
                    activity.binding.tvToast.show()
                    if (state.isTimeout)
                        activity.binding.tvToast.text = "60s啦，说太长我记不住"
                    else
                        activity.binding.tvToast.text = "空气突然安静，我就当你说完啦"
                }
                Logger.info("LLJCallActivity", "send msg time: ${System.currentTimeMillis()}")
                activity.viewModel.sendStreamRequest(text, refresh = false)
                activity.setMicEnabled(true)
            }
            // This cleanup runs for every result, empty or not, and restores the voice button to full
            // opacity.
            activity.scheduleToastHide()
            activity.binding.voiceAnim.cancelAnimation()
            activity.binding.voiceAnim.setProgress(0.0f)
            activity.binding.voiceButton.alpha = 1.0f
        }
    }
}
