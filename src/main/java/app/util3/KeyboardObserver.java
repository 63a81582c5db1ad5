package app.util3;

import android.app.Activity;

/**
 * Keyboard show/hide listener of a page (the chat pager pages): the same watch as
 * KeyboardUtils.registerKeyboardListener, with the keyboard height in pixels.
 */
public abstract class KeyboardObserver {

    public interface Listener {
        void onKeyboardShow(int keyboardHeightPx);

        void onKeyboardHide(int keyboardHeightPx);
    }

    public static void register(Activity activity, final Listener listener) {
        if (listener == null) {
            return;
        }
        KeyboardUtils.registerKeyboardListener(activity, new KeyboardUtils.KeyboardChangeListener() {
            @Override
            public void onKeyboardShow(int keyboardHeight) {
                listener.onKeyboardShow(keyboardHeight);
            }

            @Override
            public void onKeyboardHide(int keyboardHeight) {
                listener.onKeyboardHide(keyboardHeight);
            }
        });
    }
}
