/*
 * Watches the activity's decor view for global layouts and compares the height of the visible
 * window frame with the last recorded height to report the soft keyboard appearing or leaving. The
 * first layout only records a baseline. After that, a shrink of more than 200 pixels calls
 * onKeyboardShown with the difference, and a growth of more than 200 calls onKeyboardHidden; each
 * adopts the new height. attach() is the entry point that builds the watcher and sets its
 * listener.
 */
package app.voice;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.logging.Logger;

/**
 * The tracked height is the height of the visible window frame, not a measured keyboard
 * height.
 */
public class SoftKeyboardListener {

    public final String TAG = "KeyboardLayoutListener ";

    public View rootView;
    public int  visibleHeight;
    public KeyboardChangeListener listener;

    public SoftKeyboardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int              newVisibleHeight = r.height();
                Logger.log(TAG + "onGlobalLayout: " + visibleHeight + ", new: " + newVisibleHeight);
                // Zero means no layout has been seen yet.
                if (visibleHeight != 0) {
                    if (visibleHeight == newVisibleHeight) {
                        //长度一致
                        return;
                    } else if (visibleHeight - newVisibleHeight>200) {
                        if (listener != null) {
                            listener.onKeyboardShown(visibleHeight - newVisibleHeight);
                        }
                        visibleHeight = newVisibleHeight;
                    } else if (newVisibleHeight - visibleHeight>200) {
                        if (listener != null) {
                            listener.onKeyboardHidden(newVisibleHeight - visibleHeight);
                        }
                        visibleHeight = newVisibleHeight;
                    }

                } else {
                    visibleHeight = newVisibleHeight;
                    return;
                }


            }
        });
    }



    public static void attach(Activity activity, KeyboardChangeListener listener) {
        // The observer registration keeps the new instance reachable, so the caller does not need
        // to store a reference.
        new SoftKeyboardListener(activity)
                .setOnSoftkeyBoardChangeListener(listener);
    }

    private void setOnSoftkeyBoardChangeListener(KeyboardChangeListener listener) {
        this.listener = listener;
    }

    public interface KeyboardChangeListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden(int height);
    }
}
