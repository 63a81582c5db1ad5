// Stand-in for the iFlytek MSC speech recogniser (not served): no recognition service is reachable here.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A cloud dictation session. Nothing here can recognise speech: a session reports that speech
 * began, and when it is stopped, or when no speech came within "vad_bos" ms, it ends with an
 * error and no result. Listener calls arrive on the main thread.
 */
public class SpeechRecognizer {
    private static final long DEFAULT_VAD_BOS_MS = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private RecognizerListener listener;
    private boolean listening;
    private final Runnable silenceTimeout = this::endSession;

    private SpeechRecognizer() {
    }

    /** Null until SpeechUtility.createUtility has run; the init result is posted to the listener. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (!SpeechUtility.isCreated()) {
            return null;
        }
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            recognizer.mainHandler.post(() -> initListener.onInit(0));
        }
        return recognizer;
    }

    /** A null value removes the parameter. */
    public boolean setParameter(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    /** 0 when the session started. */
    public int startListening(RecognizerListener recognizerListener) {
        mainHandler.removeCallbacks(silenceTimeout);
        listener = recognizerListener;
        listening = true;
        mainHandler.post(() -> {
            if (listening && listener == recognizerListener) {
                recognizerListener.onBeginOfSpeech();
            }
        });
        mainHandler.postDelayed(silenceTimeout, vadBosMillis());
        return 0;
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        if (listening) {
            mainHandler.removeCallbacks(silenceTimeout);
            RecognizerListener session = listener;
            mainHandler.post(() -> {
                if (listener == session) {
                    endSession();
                }
            });
        }
    }

    /** Ends the session at once; its listener hears nothing more. */
    public void cancel() {
        mainHandler.removeCallbacks(silenceTimeout);
        listening = false;
        listener = null;
    }

    /** Ends any session; the recogniser is not used again. */
    public boolean destroy() {
        cancel();
        return true;
    }

    private void endSession() {
        if (!listening) {
            return;
        }
        listening = false;
        RecognizerListener l = listener;
        listener = null;
        l.onEndOfSpeech();
        l.onError(new SpeechError(SpeechError.NO_SPEECH, "No speech was recognised."));
    }

    private long vadBosMillis() {
        try {
            return Long.parseLong(parameters.get("vad_bos"));
        } catch (NumberFormatException e) {
            return DEFAULT_VAD_BOS_MS;
        }
    }
}
