/*
 * Runs one injected callback on the main thread.
 */
package app.util3;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    public Callback callback;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void execute();
    }

    public MainThreadRunner(Callback callback) {
        this.callback = callback;
    }

    private void executeCallback() {
        this.callback.execute();
    }

    /**
     * On the main thread the callback runs synchronously before this returns. From any other
     * thread it is posted and runs later, so the caller cannot rely on it having finished. A null
     * callback throws IllegalStateException at call time.
     */
    public void runOnMainThread() {
        if (this.callback == null) {
            throw new IllegalStateException("must inject ICallback.");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.callback.execute();
        } else {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadRunner.this.executeCallback();
                }
            });
        }
    }
}
