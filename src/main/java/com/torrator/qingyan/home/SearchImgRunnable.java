/*
 * Sends an image search to HomeFragment's web content, asking first when a task is running. A task
 * state of "1" opens a confirm dialog whose cancel button only closes it and whose continue button
 * sends the search; any other state sends the image as JSON at once.
 */
package com.torrator.qingyan.home;

import android.text.TextUtils;

import app.util3.JsonUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.SearchImg;

import app.dialog.CustomAlertDialog;

public class SearchImgRunnable implements Runnable {
    public final HomeFragment homeFragment;
    public final SearchImg img;

    public SearchImgRunnable(HomeFragment homeFragment, SearchImg img) {
        this.homeFragment = homeFragment;
        this.img = img;
    }

    @Override
    public void run() {
        // Any other state, null included, sends immediately.
        if (TextUtils.equals("1", HomeFragment.getTaskState(homeFragment))) {
            CustomAlertDialog dialog = new CustomAlertDialog(homeFragment.getActivity()).build();
            dialog.setTitle("即将重新开始任务")
                    .setMessage("当前任务进行中，发送消息将停止当前任务重新执行，是否继续发送？")
                    .setTipVisible(true)
                    .setNegativeButton("取消", R.color.gray, new CancelClickListener(this,dialog))
                    .setPositiveButton("继续发送", R.color.phone_code_resend, new ResendClickListener(this))
                    .show();
        } else {
            homeFragment.callWebEvent("searchImg", JsonUtils.toJson(img));
        }
    }
}
