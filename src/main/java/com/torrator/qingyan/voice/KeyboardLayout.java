package com.torrator.qingyan.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the input screens that tells when the soft keyboard shows or hides: its height
 * shrinking by more than a quarter of the screen means the keyboard came up (KEYBOARD_STATE_SHOW,
 * -3), growing back means it went away (KEYBOARD_STATE_HIDE, -2). tag prefixes its log lines.
 */
public class KeyboardLayout extends RelativeLayout {

    public static final int KEYBOARD_STATE_SHOW = -3;
    public static final int KEYBOARD_STATE_HIDE = -2;

    public interface OnKbdStateListener {
        void onKbdStateChanged(int state, int height);
    }

    public String tag = "KeyboardLayout";
    private OnKbdStateListener listener;

    public KeyboardLayout(Context context) {
        super(context);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnkbdStateListener(OnKbdStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener == null || oldh == 0) {
            return;
        }
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        if (oldh - h > threshold) {
            listener.onKbdStateChanged(KEYBOARD_STATE_SHOW, h);
        } else if (h - oldh > threshold) {
            listener.onKbdStateChanged(KEYBOARD_STATE_HIDE, h);
        }
    }
}
