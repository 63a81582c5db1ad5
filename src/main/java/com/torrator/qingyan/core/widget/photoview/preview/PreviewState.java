/*
 * Holds the mutable state of one preview session: the config read by the pager pages, the current
 * view, long-press, open, exit and preload listeners, and animation, enabled, delay and
 * placeholder values. copyFrom loads parameters into the existing config and reset returns every
 * field to its default.
 */
package com.torrator.qingyan.core.widget.photoview.preview;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import ko.OnItemLongPressListener;

public class PreviewState {
    /**
     * 当前预览参数配置
     */
    public final PreviewParams config = new PreviewParams();

    public View view;

    /**
     * 当前Item长按监听器
     */
    public OnItemLongPressListener longPressListener;

    /**
     * 退出监听器
     */
    public PreviewHelper.OnExitListener exitListener;

    /**
     * 进入监听器
     */
    public PreviewHelper.OnOpenListener openListener;

    public boolean animating;

    public boolean enabled = true;

    public long delayMillis;

    public Drawable placeholder;

    /**
     * 预加载监听器
     */
    public PreloadImageView.PreloadListener preloadListener;

    /**
     * config is final, so new parameters are copied into the same instance the page holders
     * already read.
     */
    public void copyFrom(@NonNull PreviewParams duration) {
        config.copyFrom(duration);
    }

    /**
     * enabled returns to true, not false; config is reset in place rather than replaced.
     */
    public void reset() {
        config.reset();
        view = null;
        longPressListener = null;
        exitListener = null;
        openListener = null;
        animating = false;
        enabled = true;
        delayMillis = 0L;
        placeholder = null;
        preloadListener = null;
    }
}
