/*
 * Builds an untitled, full-window dialog from one layout on the first show and reuses it after
 * that. The layout and the OnViewCreated callback must be set before that first show, because
 * later changes do not reach a dialog that is already built.
 */
package alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog built from a custom layout that fills the window (setting/AvatarModifyActivity's
 * photo sheet): the caller wires the inflated views in OnViewCreated. The dialog is built on the
 * first show() and reused after.
 */
public class AlertDialogHelper {

    public enum DialogType {CUSTOM_DIALOG}

    public interface OnViewCreated {
        void onViewCreated(View view, Dialog dialog);
    }

    private final Context mContext;
    private int mLayoutId;
    private OnViewCreated mOnViewCreated;
    private Dialog mDialog;

    public AlertDialogHelper(Context context) {
        mContext = context;
    }

    public AlertDialogHelper setDialogType(DialogType dialogType, int layoutId) {
        mLayoutId = layoutId;
        return this;
    }

    public AlertDialogHelper setOnViewCreated(OnViewCreated onViewCreated) {
        mOnViewCreated = onViewCreated;
        return this;
    }

    public void show() {
        if (mDialog == null) {
            mDialog = new Dialog(mContext);
            // The title feature must be requested before setContentView, or the platform throws.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflated with no parent, so the root's layout params from the XML are not applied;
            // the window size set below decides the size.
            View view = LayoutInflater.from(mContext).inflate(mLayoutId, null);
            mDialog.setContentView(view);
            Window window = mDialog.getWindow();
            // With a transparent background, only the layout's own drawing shows, without the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // This runs once, when the dialog is built, so wiring done here holds for every later
            // show.
            if (mOnViewCreated != null) {
                mOnViewCreated.onViewCreated(view, mDialog);
            }
        }
        mDialog.show();
    }
}
