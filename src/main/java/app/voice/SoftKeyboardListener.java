package app.voice;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.logging.Logger;

/**
 * The name aside, the tracked height is the height of the visible window frame, not a measured
 * keyboard height.
 */
public class SoftKeyboardListener {

    public final String TAG = "KeyboardLayoutListener ";

    public View rootView;
    public int  keyboardHeight;
    public KeyboardChangeListener listener;

    public SoftKeyboardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int              newKeyboardHeight = r.height();
                Logger.log(TAG + "onGlobalLayout: " + keyboardHeight + ", new: " + newKeyboardHeight);
                // A stored height of 0 means no baseline yet: the first layout pass only records
                // the height and notifies no one.
                if (keyboardHeight != 0) {
                    if (keyboardHeight == newKeyboardHeight) {
                        //长度一致
                        return;
                    } else if (keyboardHeight - newKeyboardHeight>200) {
                        if (listener != null) {
                            listener.onKeyboardShown(keyboardHeight - newKeyboardHeight);
                        }
                        keyboardHeight = newKeyboardHeight;
                    } else if (newKeyboardHeight - keyboardHeight>200) {
                        if (listener != null) {
                            listener.onKeyboardHidden(newKeyboardHeight - keyboardHeight);
                        }
                        keyboardHeight = newKeyboardHeight;
                    }

                } else {
                    keyboardHeight = newKeyboardHeight;
                    return;
                }


            }
        });
    }



    /**
     * The caller keeps no reference; the layout listener registered on the decor view keeps the
     * instance alive with that window.
     */
    public static void attach(Activity activity, KeyboardChangeListener listener) {
        new SoftKeyboardListener(activity)
                .setOnSoftkeyBoardChangeListener(listener);
    }

    /**
     * Private, so attach is the only way to set the listener.
     */
    private void setOnSoftkeyBoardChangeListener(KeyboardChangeListener listener) {
        this.listener = listener;
    }

    public interface KeyboardChangeListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden(int height);
    }
}
