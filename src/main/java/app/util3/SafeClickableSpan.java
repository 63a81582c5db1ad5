/*
 * A ClickableSpan that passes clicks to a SpanClickListener at most once in any 1000 ms window,
 * and lets the same listener restyle the span's paint. Each span instance keeps its own last-click
 * time.
 */
package app.util3;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class SafeClickableSpan extends ClickableSpan {
    public SpanClickListener listener;
    public long lastClickTime = 0;

    public SafeClickableSpan(SpanClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastClickTime;
        // Example: clicks at 5000, 5800 and 6001 ms, the first handled: 5800 is ignored (800 ms),
        // 6001 is handled (1001 ms). The time is only updated on handled clicks, so ignored taps
        // do not extend the wait.
        if (elapsed > 1000) {
            if (listener != null) {
                listener.onClick(widget);
            }
            lastClickTime = currentTime;
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the default link color and underline first, so the listener's changes
        // override them.
        super.updateDrawState(ds);
        if (listener != null) {
            listener.updateDrawState(ds);
        }
    }

    public interface SpanClickListener {
        void onClick(View view);
        void updateDrawState(TextPaint ds);
    }
}
