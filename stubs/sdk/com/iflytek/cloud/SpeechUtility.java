// Stand-in for the iFlytek MSC speech recogniser (not served): no recognition service is reachable here.
package com.iflytek.cloud;

import android.content.Context;

/** The SDK's process-wide set-up ("appid=..."); a recogniser can only be made after it. */
public class SpeechUtility {
    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility(params);
        }
        return utility;
    }

    static synchronized boolean isCreated() {
        return utility != null;
    }
}
