package app.ui.popup;

import android.widget.PopupWindow;

/**
 * Dismisses the held window when a child menu reports onClose, so closing the child also closes
 * its parent.
 */
public class PopupCloseCallback implements ChatPopupHelper.PopupActionCallback {
    public final PopupWindow window;

    public PopupCloseCallback(PopupWindow window) {
        this.window = window;
    }

    @Override
    public void onClose() {
        window.dismiss();
    }
}
