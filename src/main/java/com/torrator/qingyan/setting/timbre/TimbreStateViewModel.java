/*
 * Keeps the LiveData the timbre screens observe and runs one dictation session at a time.
 * startListening creates the recogniser once, empties the text buffer, sets a fixed WAV path and
 * starts listening; the listener appends each result to the buffer, publishes the joined text on
 * the last one, turns volume into levels and maps errors to state 6 or 7. The record states are
 * bare integers in stateValue, tested through the is... predicates. onCleared stops, cancels and
 * destroys the recogniser.
 */
package com.torrator.qingyan.setting.timbre;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.torrator.qingyan.bean.tts.TimbreItem;

import java.io.File;

import app.logging.Logger;
import app.voice.ResultParser;
import app.util.NetworkUtils;
import app.util3.AppContext;

/**
 * State of the voice (timbre) screens. TimbreSettingsActivity shares the chosen voice and the
 * "every own voice deleted" signal with its tab fragments; CreateTimbreActivity records the sample
 * with the dictation recogniser (the recording goes to a WAV file, the recognised text to
 * getVoiceResult) and walks the record states:
 * 0 init, 1 recording, 2 back inside the button, 3 moved out (release cancels), 4 stopped and
 * checking, 5 cancelled, 6 network error, 7 other error, 8 text check failed.
 */
public class TimbreStateViewModel extends ViewModel {
    private static final String TAG = "TimbreStateViewModel";

    private final MutableLiveData<Integer> stateValue = new MutableLiveData<>();
    private final MutableLiveData<TimbreItem> timbreItemValue = new MutableLiveData<>();
    private final MutableLiveData<Boolean> deleteAllMyTimbre = new MutableLiveData<>();
    private final MutableLiveData<String> voiceResult = new MutableLiveData<>();
    private final MutableLiveData<Integer> volumeData = new MutableLiveData<>();
    /**
     * Collects one session's partial texts; startListening empties it so a new recording does not
     * carry the old text.
     */
    private final StringBuilder resultBuffer = new StringBuilder();
    /**
     * Created by the first startListening and reused until onCleared destroys it.
     */
    private SpeechRecognizer recognizer;
    /**
     * Null until the first startListening; every session then gets the same file path under the
     * external cache.
     */
    private String audioPath;

    public final InitListener initListener = code -> Logger.log(TAG, "SpeechRecognizer init() code = " + code);

    public final RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            Logger.log(TAG, "onBeginOfSpeech");
        }

        @Override
        public void onError(SpeechError error) {
            Logger.log(TAG, "onError: " + error.getPlainDescription(true));
            // The network check chooses the error state: 6 when no network is available, 7
            // otherwise, so the screen can tell a connection failure from other errors.
            setStateValue(NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext()) ? 7 : 6);
        }

        @Override
        public void onEndOfSpeech() {
            Logger.log(TAG, "onEndOfSpeech");
        }

        /** Sentences are joined in order; the whole text is published with the last one. */
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // With parts "hello" and " world", the second flagged last, the buffer holds "hello
            // world" and that text is published once; earlier parts are not published.
            resultBuffer.append(ResultParser.parse(results.getResultString()));
            if (isLast) {
                voiceResult.setValue(resultBuffer.toString());
            }
        }

        /** The recogniser's 0..30 volume becomes a level 0..3. */
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Integer division, e.g. 25 gives 2 and 30 gives 3.
            volumeData.setValue(volume / 10);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    public MutableLiveData<Integer> getStateValue() {
        return stateValue;
    }

    /**
     * LiveData.setValue must run on the main thread, so a caller on another thread needs postValue
     * on the returned LiveData instead.
     */
    public void setStateValue(int state) {
        stateValue.setValue(state);
    }

    public MutableLiveData<TimbreItem> getTimbreItemMutableLiveData() {
        return timbreItemValue;
    }

    public void setTimbreItemStateValue(TimbreItem timbreItem) {
        timbreItemValue.setValue(timbreItem);
    }

    public MutableLiveData<Boolean> deleteAllMyTimbreMutableLiveData() {
        return deleteAllMyTimbre;
    }

    public MutableLiveData<String> getVoiceResult() {
        return voiceResult;
    }

    public MutableLiveData<Integer> getVolume() {
        return volumeData;
    }

    public String getAudioPath() {
        return audioPath;
    }

    /** Starts a dictation session that also records the sample to a WAV file (getAudioPath). */
    public void startListening() {
        // Setup happens on first use; if createRecognizer returns null the state becomes 7, no
        // session starts, and the next call tries the setup again.
        if (recognizer == null) {
            SpeechUtility.createUtility(AppContext.getInstance().getContext(), "appid=YOUR_APP_ID");
            recognizer = SpeechRecognizer.createRecognizer(AppContext.getInstance().getContext(), initListener);
            if (recognizer == null) {
                setStateValue(7);
                return;
            }
        }
        resultBuffer.setLength(0);
        File dir = new File(AppContext.getInstance().getContext().getExternalCacheDir(), "chatglm/temp");
        dir.mkdirs();
        audioPath = new File(dir, "timbre_temp.wav").getAbsolutePath();
        // Parameters are set on every call before startListening, so each session uses the same
        // settings and the current audioPath.
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("language", "zh_cn");
        recognizer.setParameter("accent", "mandarin");
        recognizer.setParameter("vad_bos", "10000");
        recognizer.setParameter("vad_eos", "10000");
        recognizer.setParameter("asr_ptt", "1");
        recognizer.setParameter("audio_format", "wav");
        recognizer.setParameter("asr_audio_path", audioPath);
        // A non-zero code means the session did not start; it is logged and shown as state 7.
        int ret = recognizer.startListening(recognizerListener);
        if (ret != 0) {
            Logger.log(TAG, "startListening error: " + ret);
            setStateValue(7);
        }
    }

    public void stopListening() {
        // Does nothing when no session is running, so calling it before any start or twice in a
        // row has no effect.
        if (recognizer != null && recognizer.isListening()) {
            recognizer.stopListening();
        }
    }

    public boolean isListening() {
        return recognizer != null && recognizer.isListening();
    }

    /**
     * The predicates compare against the state numbers in the class comment, so screens need not
     * repeat the raw values.
     */
    public boolean isInitState(int state) {
        return state == 0;
    }

    public boolean isRecording(int state) {
        return state == 1;
    }

    public boolean isRestoreRecording(int state) {
        return state == 2;
    }

    public boolean isRecordingOut(int state) {
        return state == 3;
    }

    public boolean isStopRecordAndChecking(int state) {
        return state == 4;
    }

    public boolean isCancel(int state) {
        return state == 5;
    }

    public boolean isNetworkError(int state) {
        return state == 6;
    }

    public boolean isNormalError(int state) {
        return state == 7;
    }

    public boolean isCheckError(int state) {
        return state == 8;
    }

    @Override
    protected void onCleared() {
        // An active session is stopped first, then cancel and destroy release the recogniser; the
        // null lets a later startListening build a new one.
        stopListening();
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }
}
