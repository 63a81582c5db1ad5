/*
 * Handles the negative button of the task-restart dialog built in SearchImgRunnable: it only
 * closes that dialog if it is still showing, so the image search is not sent.
 */
package com.torrator.qingyan.home;

import android.view.View;

import app.dialog.CustomAlertDialog;

public class CancelClickListener implements View.OnClickListener{
    public final SearchImgRunnable searchImgRunnable;
    public final CustomAlertDialog dialog;

    public CancelClickListener(SearchImgRunnable searchImgRunnable, CustomAlertDialog dialog) {
        this.searchImgRunnable = searchImgRunnable;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
