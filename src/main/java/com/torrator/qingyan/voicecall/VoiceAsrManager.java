/*
 * Drives one utterance at a time through a lazily created iFlytek SpeechRecognizer and turns its
 * callbacks into VoiceAsrListener calls. startListening resets the shared state (text buffer,
 * speaking and paused flags), sets up the engine and starts it with the anonymous
 * RecognizerListener, which appends each partial result and reports the joined text on the last
 * one. pauseListening cancels the engine and marks the call paused so toggleListening or
 * resumeListening start it again. release drops the listener, so later callbacks notify no one.
 */
package com.torrator.qingyan.voicecall;

import android.os.Bundle;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import app.logging.Logger;
import app.util3.AppContext;
import app.voice.ResultParser;

/**
 * The voice call's listening side (VoiceCallFragment): one utterance at a time through the iFlytek
 * recogniser, reported to its VoiceAsrListener. One instance for the app.
 */
public class VoiceAsrManager {
    /** iFlytek's "no speech was heard" error: the utterance ends empty. */
    private static final int ERROR_NO_SPEECH = 10118;

    private static VoiceAsrManager instance;

    private SpeechRecognizer recognizer;
    private VoiceAsrListener listener;
    /**
     * Joined text of the current utterance; emptied at each start so one utterance's text never
     * leaks into the next.
     */
    private final StringBuilder result = new StringBuilder();
    /**
     * Makes onSpeaking fire once per utterance: set on the first positive volume, cleared by
     * startListening.
     */
    private boolean speaking;
    /**
     * Set only by pauseListening; it decides whether toggleListening resumes or starts fresh.
     */
    private boolean paused;

    public static synchronized VoiceAsrManager getInstance() {
        if (instance == null) {
            instance = new VoiceAsrManager();
        }
        return instance;
    }

    public void setOnVoiceCallAsrStatusListener(VoiceAsrListener listener) {
        this.listener = listener;
    }

    final RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            if (listener != null) {
                listener.onStartSpeech();
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            if (volume > 0 && !speaking) {
                speaking = true;
                if (listener != null) {
                    listener.onSpeaking();
                }
            }
        }

        @Override
        public void onEndOfSpeech() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Each piece arrives as JSON (result_type is json) and is parsed to text and appended,
            // e.g. pieces "hello" then " world" give "hello world" on isLast.
            result.append(ResultParser.parse(results.getResultString()));
            if (isLast && listener != null) {
                listener.onFinished(result.toString());
            }
        }

        @Override
        public void onError(SpeechError error) {
            Logger.info("VoiceAsrManager", "onError " + error.getPlainDescription(true));
            if (listener == null) {
                return;
            }
            // No speech is not treated as a failure: the listener gets onFinished with whatever
            // text was gathered, possibly the empty string.
            if (error.getErrorCode() == ERROR_NO_SPEECH) {
                listener.onFinished(result.toString());
            } else {
                listener.onFail(error.getErrorCode(), error.getPlainDescription(false));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /** Opens the microphone for a new utterance. */
    public void startListening() {
        // State is reset before onConnecting so callbacks of the new utterance never see the
        // previous one's text or flags.
        paused = false;
        speaking = false;
        result.setLength(0);
        if (listener != null) {
            listener.onConnecting();
        }
        // The recognizer is built only once; if creation returned null, the next start tries again
        // from the utility step.
        if (recognizer == null) {
            SpeechUtility.createUtility(AppContext.getInstance().getContext(), "appid=YOUR_APP_ID");
            recognizer = SpeechRecognizer.createRecognizer(AppContext.getInstance().getContext(), null);
        }
        if (recognizer == null) {
            if (listener != null) {
                listener.onFail(-1, "speech recognizer init failed");
            }
            return;
        }
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("language", "zh_cn");
        recognizer.setParameter("accent", "mandarin");
        // Silence limits in milliseconds: 5000 before any speech begins, 1500 after speech stops,
        // ending the utterance.
        recognizer.setParameter("vad_bos", "5000");
        recognizer.setParameter("vad_eos", "1500");
        recognizer.setParameter("asr_ptt", "1");
        int ret = recognizer.startListening(recognizerListener);
        if (ret != 0 && listener != null) {
            listener.onFail(ret, "start listening failed");
        }
    }

    /** Drops the current utterance without a result. */
    public void stopListening() {
        if (recognizer != null) {
            recognizer.cancel();
        }
    }

    /** Ends the utterance now: what was heard so far comes as onFinished. */
    public void cancelListening() {
        if (recognizer != null && recognizer.isListening()) {
            recognizer.stopListening();
        }
    }

    /** Not listening: starts again (or resumes a paused call). */
    public void toggleListening() {
        // While listening, a toggle ends the utterance so the text heard so far is delivered;
        // otherwise paused chooses between resume and a fresh start.
        if (isListening()) {
            cancelListening();
        } else if (paused) {
            resumeListening();
        } else {
            startListening();
        }
    }

    public boolean isListening() {
        return recognizer != null && recognizer.isListening();
    }

    /** The call went to the background: the utterance is dropped until resumeListening. */
    public void pauseListening() {
        stopListening();
        paused = true;
        if (listener != null) {
            listener.onPause();
        }
    }

    public void resumeListening() {
        if (!paused) {
            return;
        }
        if (listener != null) {
            listener.onResume();
        }
        startListening();
    }

    public void release() {
        // Cancels the engine first, then drops the listener; callbacks arriving later find it null
        // and notify no one.
        stopListening();
        paused = false;
        listener = null;
    }

    /**
     * onConnecting comes at each start before the engine is touched; onFinished ends an utterance
     * with its text, onFail with the engine's code or -1 when the recognizer could not be created.
     */
    public interface VoiceAsrListener {
        void onFail(int errorCode, String errorMsg);

        void onFinished(String result);

        void onStartSpeech();

        void onConnecting();

        void onSpeaking();

        void onEndOfSpeech();

        void onPause();

        void onResume();
    }
}
