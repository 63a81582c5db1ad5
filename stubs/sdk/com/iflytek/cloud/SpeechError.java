// Stand-in for the iFlytek MSC speech recogniser (not served): no recognition service is reachable here.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** The session ended without any recognised speech (the SDK's "no speech" code). */
    public static final int NO_SPEECH = 10118;

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (" + errorCode + ")" : getMessage();
    }
}
