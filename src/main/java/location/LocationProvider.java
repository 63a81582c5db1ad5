package location;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * The suggestion bubble shown at the input bar's "+" button after a screenshot: a small popup
 * with the screenshot's thumbnail. A tap on it runs onClick (the chat then attaches the
 * screenshot); it closes itself after a few seconds. isActive tells whether it is showing.
 */
public class LocationProvider {

    private static final long SHOW_MILLIS = 5000L;
    private PopupWindow popup;

    public void show(Activity activity, View anchor, Uri uri, Runnable onShown, Runnable onClick) {
        if (activity == null || activity.isFinishing() || anchor == null) {
            return;
        }
        dismiss();
        int size = (int) (64 * activity.getResources().getDisplayMetrics().density);
        ImageView thumb = new ImageView(activity);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setImageURI(uri);
        popup = new PopupWindow(thumb, size, size, false);
        popup.setOutsideTouchable(true);
        thumb.setOnClickListener(v -> {
            dismiss();
            if (onClick != null) {
                onClick.run();
            }
        });
        popup.showAsDropDown(anchor, 0, -anchor.getHeight() - size, Gravity.START);
        PopupWindow shown = popup;
        anchor.postDelayed(() -> {
            if (popup == shown) {
                dismiss();
            }
        }, SHOW_MILLIS);
        if (onShown != null) {
            onShown.run();
        }
    }

    public boolean isActive() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;
    }
}
