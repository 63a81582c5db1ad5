/*
 * Wraps an AlertDialog around a custom layout with a title, a description, and OK and Cancel
 * buttons, configured through chained setters before show(). Either button dismisses the dialog
 * first and then calls the listener, if one is set. show() should be called last. After showing
 * the dialog, it sizes the window to 80% of the activity's display width, hides the navigation bar
 * and makes the dialog non-cancelable.
 */
package com.torrator.qingyan.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrator.qingyan.R;

public class ConfirmDialog {
    /**
     * Used only to read the display size in show(). The inflater and the builder use the separate
     * context argument.
     */
    private Activity mActivity;
    private boolean mCancelLightColor = true;
    private AlertDialog mAlertDialog;
    /**
     * Optional. When it is null, the buttons just close the dialog.
     */
    private Listener mListener = null;
    private TextView mTvCancel;
    private TextView mTvDescription;
    private TextView mTvOk;
    private TextView mTvTitle;
    private View mView;

    public interface Listener {
        void onCancelClick();

        void onOkClick();
    }

    public ConfirmDialog(Context context, Activity activity) {
        this.mActivity = activity;
        this.mView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        this.mAlertDialog = new AlertDialog.Builder(context).create();
        this.mAlertDialog.setView(this.mView);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        this.mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.mTvTitle = (TextView) this.mView.findViewById(R.id.tv_confirm_title);
        this.mTvDescription = (TextView) this.mView.findViewById(R.id.tv_confirm_description);
        // Lets a long description scroll inside its TextView instead of growing the dialog.
        this.mTvDescription.setMovementMethod(new ScrollingMovementMethod());
        this.mTvOk = (TextView) this.mView.findViewById(R.id.tv_confirm_ok);
        this.mTvCancel = (TextView) this.mView.findViewById(R.id.tv_confirm_cancel);
        this.mTvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before the listener runs, so the callback sees it already
                // dismissed.
                ConfirmDialog.this.mAlertDialog.dismiss();
                if (ConfirmDialog.this.mListener != null) {
                    ConfirmDialog.this.mListener.onOkClick();
                }
            }
        });
        this.mTvCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConfirmDialog.this.mAlertDialog.dismiss();
                if (ConfirmDialog.this.mListener != null) {
                    ConfirmDialog.this.mListener.onCancelClick();
                }
            }
        });
    }

    public ConfirmDialog setTitle(String content) {
        // Empty or null text leaves the layout's default title in place. The same rule holds for
        // the description and both button texts.
        if (!TextUtils.isEmpty(content)) {
            this.mTvTitle.setText(content);
        }
        return this;
    }

    public ConfirmDialog setDescription(String content) {
        if (!TextUtils.isEmpty(content)) {
            // The description appears only when non-empty text is given.
            this.mTvDescription.setVisibility(View.VISIBLE);
            this.mTvDescription.setText(content);
        }
        return this;
    }

    /**
     * Takes a Gravity constant such as Gravity.CENTER. The parameter name shadows the Gravity
     * class inside this method.
     */
    public ConfirmDialog setDescriptionGravity(int Gravity) {
        this.mTvDescription.setGravity(Gravity);
        return this;
    }

    public ConfirmDialog setOkText(String content) {
        if (!TextUtils.isEmpty(content)) {
            this.mTvOk.setText(content);
        }
        return this;
    }

    public ConfirmDialog setCancelText(String content) {
        if (!TextUtils.isEmpty(content)) {
            this.mTvCancel.setText(content);
        }
        return this;
    }

    public ConfirmDialog setCancelTextColor(int color) {
        // Expects a colour resource id, not a colour value; the id is resolved through the view's
        // resources.
        this.mTvCancel.setTextColor(this.mTvCancel.getResources().getColor(color));
        return this;
    }

    public ConfirmDialog setCancelColorLight(boolean light) {
        this.mCancelLightColor = light;
        return this;
    }

    public ConfirmDialog setOnClickListener(Listener listener) {
        this.mListener = listener;
        return this;
    }

    public void show() {
        this.mAlertDialog.show();
        DisplayMetrics dm = new DisplayMetrics();
        this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.mAlertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        WindowManager.LayoutParams params = this.mAlertDialog.getWindow().getAttributes();
        // Width is 80% of the display width, truncated to an int: 1080 px gives 864 px.
        params.width = (int) (((double) dm.widthPixels) * 0.8d);
        this.mAlertDialog.getWindow().setAttributes(params);
        // Set after show(). From then on, back presses and outside taps do not close the dialog;
        // only the two buttons do.
        this.mAlertDialog.setCancelable(false);
    }
}
