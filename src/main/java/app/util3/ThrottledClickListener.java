/*
 * Wraps a click callback so it fires at most once per second for each listener instance. Clicks
 * that arrive 1000 ms or less after the last forwarded click are dropped and do not reset the
 * timer.
 */
package app.util3;

import android.view.View;

public class ThrottledClickListener implements View.OnClickListener {
    public long lastClickTime = 0;
    public ClickCallback listener;

    public interface ClickCallback {
        void onClick(View v);
    }

    public ThrottledClickListener(ClickCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 1000) { // 1秒间隔
            if (listener != null) {
                listener.onClick(v);
            }
            lastClickTime = currentTime;
        }
    }
}
