package common;

/**
 * Reads the voice call's state codes (VoiceCallFragment.callStatus: "voice_call_asr_*" while it
 * listens, "voice_call_tts_*" while it answers).
 */
public final class CallStateHelper {
    public static final CallStateHelper INSTANCE = new CallStateHelper();

    private CallStateHelper() {
    }

    /** The call has not failed on either side. */
    public boolean isCallActive(String status) {
        return !"voice_call_asr_connect_fail".equals(status) && !isTtsFailed(status);
    }

    /** Listening (any ASR state). */
    public boolean isAsrStatus(String status) {
        return status != null && status.startsWith("voice_call_asr_");
    }

    /** The microphone is open and waits for the user to finish speaking. */
    public boolean isAsrWaiting(String status) {
        return "voice_call_asr_start_speech".equals(status) || "voice_call_asr_speaking".equals(status)
                || "voice_call_asr_end_of_speech".equals(status);
    }

    /** The microphone is open and the user has not begun to speak. */
    public boolean isAsrPaused(String status) {
        return "voice_call_asr_start_speech".equals(status);
    }

    /** The reply is being prepared or spoken. */
    public boolean isTtsActive(String status) {
        return "voice_call_tts_thinking".equals(status) || isTtsPlaying(status);
    }

    public boolean isTtsPlaying(String status) {
        return "voice_call_tts_playing".equals(status);
    }

    public boolean isTtsFailed(String status) {
        return "voice_call_tts_fail".equals(status);
    }
}
