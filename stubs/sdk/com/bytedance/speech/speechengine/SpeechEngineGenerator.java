// Stand-in for the Volcengine speech engine (not served): its speech service is not reachable from here.
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public final class SpeechEngineGenerator {
    private SpeechEngineGenerator() {
    }

    public static boolean PrepareEnvironment(Context context, Application application) {
        return true;
    }

    /** A new engine object each call. */
    public static SpeechEngine getInstance() {
        return new SpeechEngine();
    }
}
