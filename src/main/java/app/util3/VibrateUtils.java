/*
 * Gives a 30 ms vibration, and does nothing when there is no context or no vibrator.
 */
package app.util3;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The short haptic tick given on long presses, voice presses and the H5 "web_base_vibrate" event.
 */
public final class VibrateUtils {
    private static final long TICK_MS = 30L;

    private VibrateUtils() {
    }

    public static void vibrate(Context context) {
        if (context == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // VibrationEffect exists from Android 8; older versions use the plain duration call with
        // the same 30 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(TICK_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(TICK_MS);
        }
    }
}
