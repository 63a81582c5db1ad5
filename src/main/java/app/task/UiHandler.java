package app.task;

import android.os.Handler;
import android.os.Looper;

/**
 * One main-thread Handler shared by the UI code, so a task posted with postDelayed can be taken
 * back with remove from anywhere.
 */
public abstract class UiHandler {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMillis) {
        HANDLER.postDelayed(task, delayMillis);
    }

    public static void remove(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
