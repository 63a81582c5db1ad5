package com.torrator.qingyan.llj

import app.util3.show
import app.logging.Logger

class RecognitionStateHandler(private val activity: LLJCallActivity) {
    operator fun invoke(state: SpeechEvent) {

        if (state == SpeechEvent.SpeechStartEvent) {
            // Progress is reset to zero before the voice view starts, so each utterance begins
            // empty.
            activity.binding.voiceView.setProgress(0.0f)
            activity.binding.voiceView.start()
        } else if (state is SpeechEvent.SpeechErrorEvent) {
            Logger.error(
                "LLJCallActivity",
                "recognize error: ${state.message}, code: ${state.code}"
            )
            activity.binding.voiceView.stop()
            activity.binding.voiceView.setProgress(0.0f)
        } else if (state is SpeechEvent.SpeechResultEvent) {
            val text = state.text

            // An empty result sends nothing and only shows the toast.
            if (text.isEmpty()) {
                show(activity.binding.tvToast)
                activity.binding.tvToast.text = "我没听到你声儿啊"
            } else {
                // A non-final result is still sent; isTimeout only picks which toast text appears.
                if (!state.isFinal) {
                    show(activity.binding.tvToast)
                    if (state.isTimeout)
                        activity.binding.tvToast.text = "60s啦，说太长我记不住"
                    else
                        activity.binding.tvToast.text = "空气突然安静，我就当你说完啦"
                }
                Logger.info("LLJCallActivity", "send msg time: ${System.currentTimeMillis()}")
                activity.viewModel.sendStreamRequest(text, reset = false)
                activity.setMicMuted(false)
            }
            // This cleanup runs for every result, empty or not, and restores the mask to full
            // opacity.
            activity.runToastHide()
            activity.binding.voiceView.stop()
            activity.binding.voiceView.setProgress(0.0f)
            activity.binding.maskView.alpha = 1.0f
        }
    }
}
