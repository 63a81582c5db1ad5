package player;

import com.torrator.qingyan.bean.tts.TTSData;

/** Receives each state change of a read-aloud playback (a copy of the TTSData with its state). */
public interface TtsStateListener {
    void onStateResult(TTSData ttsData);
}
