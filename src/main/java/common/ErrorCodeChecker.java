package common;

import tts.VoiceTtsManager;

/** Tells the voice call's reply failures apart: a reply the page never sent (over the JS bridge) or a TTS engine error. */
public final class ErrorCodeChecker {
    public static final ErrorCodeChecker INSTANCE = new ErrorCodeChecker();

    private ErrorCodeChecker() {
    }

    public boolean isJsbError(int errorCode) {
        return errorCode == VoiceTtsManager.ERROR_NO_REPLY;
    }
}
