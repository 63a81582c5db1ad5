package app.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torrator.qingyan.R;

/**
 * A bottom sheet dialog around a content view its caller inflated (the image source picker, the
 * create-topic sheet): full width, at the bottom of the screen; callers show and dismiss it.
 */
public class ImagePickDialog extends Dialog {

    public ImagePickDialog(View contentView) {
        super(contentView.getContext(), R.style.BottomDialog);
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
