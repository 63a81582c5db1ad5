package app.util3;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the main thread, from whichever thread calls. Toasts and views need the main
 * looper, so the "async" helpers of ToastUtils go through here.
 */
public final class ThreadUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    /** Posts the task to the main looper; it runs after the caller returns. */
    public static void runAsync(Runnable task) {
        MAIN.post(task);
    }
}
