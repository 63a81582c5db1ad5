// Stand-in for the Volcengine speech engine (not served): its speech service is not reachable from here.
package com.bytedance.speech.speechengine;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A speech engine driven by directives, answering through its listener (on the main thread) with
 * message types. It starts and stops, but a synthesis directive cannot reach the speech service,
 * so it is answered with an error message.
 */
public class SpeechEngine {

    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    // directives
    private static final int DIRECTIVE_START_ENGINE = 1000;
    private static final int DIRECTIVE_STOP_ENGINE = 1001;
    private static final int DIRECTIVE_SYNTHESIS = 1400;
    private static final int DIRECTIVE_PAUSE_PLAYER = 1500;
    private static final int DIRECTIVE_RESUME_PLAYER = 1501;
    private static final int DIRECTIVE_SYNC_STOP_ENGINE = 2001;
    // messages
    private static final int MESSAGE_ENGINE_START = 1001;
    private static final int MESSAGE_ENGINE_STOP = 1002;
    private static final int MESSAGE_ERROR = 1003;

    private static final int ERR_SERVICE_UNREACHABLE = -1;
    private static final int ERR_NOT_STARTED = -700;
    private static final int ERR_UNKNOWN_DIRECTIVE = -701;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private SpeechListener listener;
    private boolean started;

    public long createEngine() {
        return System.identityHashCode(this);
    }

    public String getVersion() {
        return "stand-in";
    }

    /**
     * Always 0 in this stub, whatever options were set; the real engine checks its options here
     * and can return an error code.
     */
    public int initEngine() {
        return 0;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public void setOptionString(String key, String value) {
        options.put(key, value);
    }

    public void setOptionInt(String key, int value) {
        options.put(key, value);
    }

    /**
     * The handle is ignored in this stub, and the value goes into the same option map as
     * setOptionInt(key, value).
     */
    public void setOptionInt(long handle, String key, int value) {
        options.put(key, value);
    }

    public void setOptionBoolean(String key, boolean value) {
        options.put(key, value);
    }

    public int sendDirective(int directive, String data) {
        switch (directive) {
            case DIRECTIVE_START_ENGINE:
                started = true;
                post(MESSAGE_ENGINE_START, "{}");
                return 0;
            case DIRECTIVE_STOP_ENGINE:
            case DIRECTIVE_SYNC_STOP_ENGINE:
                if (started) {
                    started = false;
                    post(MESSAGE_ENGINE_STOP, "{}");
                }
                return 0;
            case DIRECTIVE_SYNTHESIS:
                if (!started) {
                    return ERR_NOT_STARTED;
                }
                post(MESSAGE_ERROR, "{\"err_code\":" + ERR_SERVICE_UNREACHABLE
                        + ",\"err_msg\":\"speech service " + options.get("tts_address") + " is not reachable\"}");
                return 0;
            case DIRECTIVE_PAUSE_PLAYER:
            case DIRECTIVE_RESUME_PLAYER:
                return started ? 0 : ERR_NOT_STARTED;
            default:
                return ERR_UNKNOWN_DIRECTIVE;
        }
    }

    public void destroyEngine() {
        started = false;
        listener = null;
    }

    private void post(int type, String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        mainHandler.post(() -> {
            SpeechListener l = listener;
            if (l != null) {
                l.onSpeechMessage(type, data, data.length);
            }
        });
    }
}
