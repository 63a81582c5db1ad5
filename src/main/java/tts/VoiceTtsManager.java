package tts;

import android.text.TextUtils;

import app.logging.Logger;
import app.tts.VolcengineTtsService;
import player.PlayerCallback;

/**
 * The voice call's speaking side (VoiceCallFragment): speaks the reply text as it streams in
 * through the Volcengine speech engine (app.tts.VolcengineTtsService) and reports each step to its
 * VoiceTtsListener. One instance for the app.
 */
public class VoiceTtsManager {
    /** The reply never came (nothing to speak when the call gave up waiting). */
    public static final int ERROR_NO_REPLY = -5010;

    private static VoiceTtsManager instance;

    /** Playback was started before any reply text arrived: the next text starts it. */
    public boolean resumePending;

    private VolcengineTtsService service;
    private VoiceTtsListener listener;
    private String playResult = "";

    public static synchronized VoiceTtsManager getInstance() {
        if (instance == null) {
            instance = new VoiceTtsManager();
        }
        return instance;
    }

    public void setOnVoiceCallTtsStatusListener(VoiceTtsListener listener) {
        this.listener = listener;
    }

    /** Creates the speech engine (once per call). */
    public void init() {
        if (service == null) {
            service = VolcengineTtsService.newInstance();
            service.setCallback(new PlayerCallback() {
                @Override
                public void onPlay() {
                    if (listener != null) {
                        listener.onPlaying();
                    }
                }

                @Override
                public void onPause() {
                    if (listener != null) {
                        listener.onPause();
                    }
                }

                @Override
                public void onResume() {
                    if (listener != null) {
                        listener.onResume();
                    }
                }

                @Override
                public void onComplete() {
                    // All queued text is spoken: more text of the same reply starts playing again.
                    resumePending = true;
                    if (listener != null) {
                        listener.onPlayFinished();
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    resumePending = false;
                    if (listener != null) {
                        listener.onFail(errorCode, errorMessage);
                    }
                }
            });
        }
        service.createEngine();
    }

    /** Starts the engine for a new reply (drops what an earlier reply left). */
    public void prepareTts() {
        playResult = "";
        resumePending = false;
        if (service != null) {
            service.startEngine();
        }
    }

    /** The reply is on its way: speaks it once its text is there. */
    public void startPlayback() {
        if (listener != null) {
            listener.onThinking();
        }
        if (TextUtils.isEmpty(playResult)) {
            resumePending = true;
        } else {
            resumePlayback();
        }
    }

    /** The next piece of the reply text (queued behind what is already being spoken). */
    public void setPlayResult(String text) {
        if (TextUtils.isEmpty(text) || service == null) {
            return;
        }
        playResult = playResult + text;
        service.queueText(text);
    }

    /** Speaks the queued text: resumes a paused engine, else synthesises the next sentence. */
    public void resumePlayback() {
        resumePending = false;
        if (service == null) {
            return;
        }
        if (service.paused) {
            service.resumePlayback();
        } else if (service.synthesisDone) {
            service.synthesize();
        }
    }

    public void pausePlayback() {
        if (service != null) {
            service.pausePlayback();
        }
    }

    /** Stops speaking and drops the queued text. */
    public void stopPlayback() {
        resumePending = false;
        playResult = "";
        if (service != null) {
            service.stopEngine();
            service.resetState();
        }
    }

    /** The call gave up waiting for the reply: stops and reports it. */
    public void stop() {
        stopPlayback();
        Logger.info("VoiceTtsManager", "no reply to speak, stop.");
        if (listener != null) {
            listener.onFail(ERROR_NO_REPLY, "no reply to speak");
        }
    }

    /** Drops the reply that could not be played and waits for new text (the engine keeps running). */
    public void restart() {
        playResult = "";
        if (service != null) {
            service.resetState();
        }
        resumePending = true;
    }

    /** A paused reply is not kept: the engine stops and its queued text is dropped. */
    public void releasePausedState() {
        stopPlayback();
    }

    public void release() {
        if (service != null) {
            service.stopEngine();
            service.destroyEngine();
            service = null;
        }
        resumePending = false;
        playResult = "";
        listener = null;
    }

    public interface VoiceTtsListener {
        void onFail(int errorCode, String errorMessage);

        void onThinking();

        void onPlayFinished();

        void onPlaying();

        void onPause();

        void onResume();
    }
}
