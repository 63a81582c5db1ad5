/*
 * Wraps an AlertDialog built from a custom layout for update prompts. Its setters return the
 * instance so calls can be chained before show(). Text setters write straight into the views, but
 * the cancel flag is only applied inside show(), so setCancel must come first. Both buttons call
 * the optional Listener and then dismiss. The dismiss listener logs an analytics event on every
 * close, including closes after a button tap.
 */
package com.torrator.qingyan.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrator.qingyan.R;

import app.util3.Analytics;

public class UpdateDialog {
    private Activity mActivity;

    private View mView;

    private boolean isCancle;

    private boolean mCancelLightColor = true;

    private Listener mListener = null;

    private AlertDialog mAlertDialog;

    private TextView mTvTitle;
    private TextView mTvDescription;
    private TextView mTvOk;
    private ImageView mTvCancel;

    public UpdateDialog(Context context, Activity activity) {
        mActivity = activity;

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        mView = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        mAlertDialog = new AlertDialog.Builder(context).create();
        mAlertDialog.setView(mView);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mTvTitle = mView.findViewById(R.id.tv_confirm_title);
        mTvDescription = mView.findViewById(R.id.tv_confirm_description);
        // Lets long description text scroll inside its view.
        mTvDescription.setMovementMethod(new ScrollingMovementMethod());
        mTvOk = mView.findViewById(R.id.tv_confirm_ok);
        mTvCancel = mView.findViewById(R.id.tv_confirm_cancel);

        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("gengxin","update");
                // With no listener set, the buttons only dismiss the dialog.
                if (mListener != null) {
                    mListener.onOkClick();
                }
                mAlertDialog.dismiss();
            }
        });
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("gengxin","update_cancle");
                if (mListener != null) {
                    mListener.onCancelClick();
                }
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Analytics.getInstance().sendClick("gengxin","update_diss");
            }
        });
    }

    public UpdateDialog setCancel(boolean cancel) {
        this.isCancle = cancel;
        return this;
    }

    public UpdateDialog setDescription(String description) {
        // Null or empty input keeps the text from the layout; the title and OK text setters behave
        // the same way.
        if (!TextUtils.isEmpty(description)) {
            mTvDescription.setText(description);
        }
        return this;
    }

    public UpdateDialog setDescriptionGravity(int gravity) {
        mTvDescription.setGravity(gravity);
        return this;
    }

    public UpdateDialog setOkText(String okText) {
        if (!TextUtils.isEmpty(okText)) {
            mTvOk.setText(okText);
        }
        return this;
    }

    public UpdateDialog setOnClickListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public UpdateDialog setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            mTvTitle.setText(title);
        }
        return this;
    }

    /**
     * Width and cancelability are applied only here, so the setters must be called before this.
     */
    public void show() {
        mAlertDialog.show();

        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        WindowManager.LayoutParams params = mAlertDialog.getWindow().getAttributes();
        // Width is set to 70% of the screen width once the dialog is shown, e.g. a 1080px wide
        // screen gives 756px.
        params.width = (int) (metric.widthPixels * 0.7);
        mAlertDialog.getWindow().setAttributes(params);
        // When not cancelable, back and outside taps no longer close the dialog. The cancel icon
        // is hidden but keeps its space (INVISIBLE, not GONE), which leaves OK as the only way
        // out.
        mAlertDialog.setCancelable(isCancle);

        if (isCancle) {
            mTvCancel.setVisibility(View.VISIBLE);
        } else {
            mTvCancel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callbacks run before the dialog dismisses itself.
     */
    public interface Listener {
        void onCancelClick();

        void onOkClick();
    }
}
