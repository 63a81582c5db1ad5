/*
 * Reports whether the music audio stream is at volume zero, using the global AppContext's
 * AudioManager. A missing context, a missing service or an exception during the read each give
 * false, meaning not muted.
 */
package app.util3;

import android.content.Context;
import android.media.AudioManager;

public abstract class AudioUtils {

    /**
     * 获取状态
     * @return true静音; false 非静音
     */
    public static boolean isMuted() {
        return isMusicMuted();
    }
    /**
     * 检测音频流是否静音
     * @return true 静音; false 非静音
     */
    public static boolean isMusicMuted() {
        Context context = AppContext.getInstance().getContext();
        if (context == null) {
            return false;
        }
        // Starts at false, so a null AudioManager or a failed volume read falls through as not
        // muted.
        boolean isMusicMuted = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            try {
                // 获取音频流音量
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // 判断静音状态，streamVolume为0时表示静音
                isMusicMuted = (streamVolume == 0);
            } catch (Exception e) {
                // 忽略获取音量时的异常
            }
        }
        return isMusicMuted;
    }
}
