package com.torrator.qingyan.llj

/** What the LLJ call's speech recogniser (LLJCallViewModel.result) reports. */
sealed class SpeechEvent {
    object SpeechIdleEvent : SpeechEvent()

    object SpeechStartEvent : SpeechEvent()

    data class SpeechErrorEvent(val code: Int, val message: String) : SpeechEvent()

    /** isFinal: the user ended the utterance; isTimeout: it ran to the 60 s limit. */
    data class SpeechResultEvent(val text: String, val isFinal: Boolean, val isTimeout: Boolean) : SpeechEvent()
}
