package player;

import com.torrator.qingyan.bean.tts.TTSData;

/**
 * A read-aloud player (the cloud TTS stream managers in tts/): plays or continues a TTSData, and
 * reports each state change (TTSData.state) to its TtsStateListener.
 */
public interface AudioPlayer {
    /** Plays the data; the same id again toggles pause (one-shot) or continues the stream. */
    void play(TTSData ttsData, boolean feedbackMode);

    /** Stops the playback and reports the current data as finished. */
    void stop();

    /** Stops a streamed playback, pauses a one-shot playback. */
    void interrupt();

    void registerTTSStateListener(TtsStateListener listener);

    void release();
}
