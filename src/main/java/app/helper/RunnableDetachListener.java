/*
 * Cancels a pending runnable on a view when the view detaches from its window. Attaching does
 * nothing, so nothing is posted again.
 */
package app.helper;

import android.view.View;

public class RunnableDetachListener implements View.OnAttachStateChangeListener {
    private final Runnable runnable;

    public RunnableDetachListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        v.removeCallbacks(runnable);
    }
}
