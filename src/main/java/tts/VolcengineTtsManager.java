package tts;

import android.text.TextUtils;

import com.torrator.qingyan.bean.tts.TTSData;

import app.tts.VolcengineTtsService;
import player.AudioPlayer;
import player.PlayerCallback;
import player.TtsStateListener;

/**
 * Read-aloud through the Volcengine speech engine (app.tts.VolcengineTtsService) in the selected
 * voice: the voice settings page plays its greeting with it. States go to the TtsStateListener as
 * TTSData.state (1 playing, 2 paused, 3 resumed, 4 completed, 5 failed).
 */
public class VolcengineTtsManager implements AudioPlayer {
    private VolcengineTtsService service;
    private TtsStateListener listener;
    private TTSData current;

    /** Creates the engine; a non-empty voiceType replaces the selected voice's type. */
    public void init(String voiceType) {
        service = VolcengineTtsService.newInstance();
        if (!TextUtils.isEmpty(voiceType)) {
            service.setVoice(service.getVoiceName(), voiceType);
        }
        service.setCallback(new PlayerCallback() {
            @Override
            public void onPlay() {
                dispatch(1);
            }

            @Override
            public void onPause() {
                dispatch(2);
            }

            @Override
            public void onResume() {
                dispatch(3);
            }

            @Override
            public void onComplete() {
                dispatch(4);
                current = null;
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                dispatch(5);
                current = null;
            }
        });
        service.createEngine();
    }

    private void dispatch(int state) {
        TTSData data = current;
        if (data == null) {
            return;
        }
        data.setState(state);
        if (listener != null) {
            listener.onStateResult(data.clone());
        }
    }

    /** The same text again pauses / resumes it; another text stops the current one and is spoken. */
    @Override
    public void play(TTSData ttsData, boolean feedbackMode) {
        if (service == null || ttsData == null) {
            return;
        }
        if (ttsData.getVoiceCallTtsData() != null && ttsData.getVoiceCallTtsData().isBreak()) {
            stop();
            return;
        }
        if (current != null && TextUtils.equals(current.getId(), ttsData.getId())) {
            service.togglePause();
            return;
        }
        if (current != null) {
            dispatch(4);
        }
        current = ttsData;
        ttsData.setState(0);
        String text = ttsData.getVoiceCallTtsData() != null ? ttsData.getVoiceCallTtsData().getPlayResult() : ttsData.getContent();
        // a running engine drops what it still had queued; else it is started
        if (service.engineStarted) {
            service.resetState();
        } else {
            service.startEngine();
        }
        if (!TextUtils.isEmpty(text) && service.queueText(text)) {
            service.synthesize();
        }
    }

    @Override
    public void stop() {
        if (current != null) {
            dispatch(4);
            current = null;
        }
        if (service != null) {
            service.stopEngine();
            service.resetState();
        }
    }

    /** Pauses what is being spoken. */
    @Override
    public void interrupt() {
        if (service != null && current != null) {
            service.pausePlayback();
        }
    }

    @Override
    public void registerTTSStateListener(TtsStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        stop();
        if (service != null) {
            service.destroyEngine();
            service = null;
        }
        listener = null;
    }
}
