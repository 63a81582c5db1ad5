/*
 * Plays the system key-click effect through AudioManager; a null context or a missing audio
 * service makes the call do nothing.
 */
package utils;

import android.content.Context;
import android.media.AudioManager;

/** The key-click sound of the input bar's buttons. */
public class ClickFeedback {

    public static void play(Context context) {
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }
}
