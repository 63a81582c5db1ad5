/*
 * Positive button of the task-restart dialog: sends the runnable's image as JSON in a "searchImg"
 * web event, as SearchImgRunnable does when no task is running.
 */
package com.torrator.qingyan.home;

import android.view.View;

import app.util3.JsonUtils;

public class ResendClickListener implements View.OnClickListener{

    public final SearchImgRunnable searchImgRunnable;

    public ResendClickListener(SearchImgRunnable searchImgRunnable) {
        this.searchImgRunnable = searchImgRunnable;
    }

    @Override
    public void onClick(View v) {
        searchImgRunnable.homeFragment.callWebEvent("searchImg", JsonUtils.toJson(searchImgRunnable.img));
    }
}
