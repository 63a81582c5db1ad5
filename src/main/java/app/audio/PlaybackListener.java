/*
 * Callback for playback end, with an optional no-op prepared hook.
 */
package app.audio;

import android.media.MediaPlayer;

public interface PlaybackListener {
    void onCompletion(MediaPlayer player);

    default void onPrepared(MediaPlayer player) {
    }
}
