/*
 * Wraps one speech engine instance: init creates it and routes its callbacks into dispatchState,
 * play selects the voice and queues one text, and stop and release tear it down. The text being
 * spoken is held in currentTTSData, which every callback reads and which completion, failure, stop
 * and release clear, so a listener hears about states only while that field is set. init must run
 * before play or stop, which return silently while the engine is missing.
 */
package tts;

import android.text.TextUtils;

import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.bean.tts.VoiceType;
import com.torrator.qingyan.network.datasource.TTSVoiceTypeDataSource;

import app.tts.VolcengineTtsService;
import player.PlayerCallback;
import player.TtsStateListener;

/**
 * Speaks one text at a time through the Volcengine speech engine (app.tts.VolcengineTtsService),
 * in the voice saved as the voice type, and reports each state of the TTSData (1 playing,
 * 2 paused, 3 resumed, 4 completed, 5 failed) to its TtsStateListener.
 */
public class VolcengineTtsManager {
    private VolcengineTtsService service;
    private TtsStateListener stateListener;
    /**
     * Set by play and cleared on completion, failure, stop and release; while it is null,
     * dispatchState reports nothing.
     */
    private TTSData currentTTSData;

    /** Creates the engine; an empty app id keeps the engine's own. */
    public void init(String appId) {
        service = VolcengineTtsService.newInstance();
        if (!TextUtils.isEmpty(appId)) {
            service.appId = appId;
        }
        service.setCallback(new PlayerCallback() {
            @Override
            public void onPlay() {
                dispatchState(1);
            }

            @Override
            public void onPause() {
                dispatchState(2);
            }

            @Override
            public void onResume() {
                dispatchState(3);
            }

            @Override
            public void onComplete() {
                dispatchState(4);
                // Cleared only after dispatching, because dispatchState drops the state once this
                // field is null.
                currentTTSData = null;
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                dispatchState(5);
                currentTTSData = null;
            }
        });
        service.createEngine();
    }

    public void play(TTSData ttsData, boolean feedbackMode) {
        if (service == null || ttsData == null || TextUtils.isEmpty(ttsData.getContent())) {
            return;
        }
        currentTTSData = ttsData;
        // Each selected voice type is applied in turn, so with two selected the later one in the
        // list wins; with none selected, setVoice is not called at all.
        for (VoiceType voiceType : TTSVoiceTypeDataSource.INSTANCE.generateTTSVoiceTypeItems(false)) {
            if (voiceType.isSelected()) {
                service.setVoice(voiceType.getTtsName(), voiceType.getTtsType());
            }
        }
        service.startEngine();
        service.queueText(ttsData.getContent());
        service.synthesize();
    }

    /** Stops speaking and reports the text that was playing as completed. */
    public void stop() {
        if (service == null || currentTTSData == null) {
            return;
        }
        service.stopEngine();
        service.resetState();
        dispatchState(4);
        currentTTSData = null;
    }

    public void registerTTSStateListener(TtsStateListener listener) {
        stateListener = listener;
    }

    public void release() {
        if (service != null) {
            service.stopEngine();
            service.destroyEngine();
            service = null;
        }
        currentTTSData = null;
        stateListener = null;
    }

    private void dispatchState(int state) {
        if (currentTTSData == null || stateListener == null) {
            return;
        }
        // The listener receives a clone carrying the new state, not the stored currentTTSData
        // itself.
        TTSData clone = currentTTSData.clone();
        clone.setState(state);
        stateListener.onStateResult(clone);
    }
}
