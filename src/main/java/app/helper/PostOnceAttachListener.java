/*
 * Posts a runnable to a view only the first time that view attaches, and removes it from the
 * view's queue on every detach. The flag lives in an array supplied by the caller, as bindClick
 * does.
 */
package app.helper;

import android.view.View;

public class PostOnceAttachListener implements View.OnAttachStateChangeListener {
    private final boolean[] attached;
    private final Runnable runnable;

    public PostOnceAttachListener(boolean[] attached, Runnable runnable) {
        this.attached = attached;
        this.runnable = runnable;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (!attached[0]) {
            attached[0] = true;
            v.post(runnable);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        v.removeCallbacks(runnable);
    }
}
