/*
 * Playback contract that AndroidSoundPlayer implements and SoundManager forwards to.
 */
package app.audio;

public interface SoundPlayer {
    void stop();

    void play(String sound);

    void release();

    void setOnCompletionListener(PlaybackListener listener);
}
