package player;

/** Playback events of a PCM/engine player (tts.TtsPlayManager, app.tts.VolcengineTtsService). */
public interface PlayerCallback {
    /** The engine is ready to play. */
    default void onReady() {
    }

    /** Audio started playing. */
    void onPlay();

    void onPause();

    void onResume();

    /** All queued audio finished playing. */
    void onComplete();

    void onFail(int errorCode, String errorMessage);
}
