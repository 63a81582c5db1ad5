/*
 * Drives hold-to-talk voice input while the fragment's inputMode is 1: a press starts a 400 ms
 * timer, a move updates the cancel state, and a release or cancel ends the gesture. The timer's
 * VoiceLongPressRunnable sets longPressed and starts recording; releasing earlier removes it and
 * shows a too-short toast. touchBlocked, decided at press, makes the rest of that gesture do
 * nothing.
 */
package com.torrator.qingyan.home;

import app.util3.VibrateUtils;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.torrator.qingyan.R;

import app.util3.Analytics;
import app.util3.AppContext;
import app.util3.ToastUtils;
import app.voice.VoiceEvent;
import app.voice.VoiceGlideHelper;

import org.greenrobot.eventbus.EventBus;

public class VoiceTouchListener implements View.OnTouchListener{

    public final HomeFragment homeFragment;
    /**
     * Bound to the looper of the constructing thread; it only holds the long-press timer.
     */
    public Handler handler;

    public Runnable longPressRunnable;

    public boolean longPressed;

    /**
     * Set on every press from HomeFragment.canShowDialog; while true, the moves and release of
     * that gesture are ignored.
     */
    public boolean touchBlocked;

    public VoiceTouchListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
        // 创建Handler与Runnable
        handler = new Handler();
        longPressed = false;
        touchBlocked = false;
        longPressRunnable = new VoiceLongPressRunnable(this);
    }

    /**
     * Asks subscribers of the default EventBus to stop voice listening.
     */
    public static void stopVoiceListen() {
        EventBus.getDefault().post(new VoiceEvent("stop_voice_listen"));
    }

    public static boolean isLongPressed(VoiceTouchListener listener) {
        return listener.longPressed;
    }

    public static void setLongPressed(VoiceTouchListener listener, boolean longPressed) {
        listener.longPressed = longPressed;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (homeFragment.inputMode == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The assignment keeps the result for the later move and up events of this
                // gesture; when it is true nothing starts, so no timer is pending.
                if (touchBlocked = HomeFragment.canShowDialog(homeFragment)) {
                    return true;
                }
                VibrateUtils.vibrate(AppContext.getInstance().getContext());
                HomeFragment.setVoiceCancelState(homeFragment, false);
                // Reset before scheduling so a previous gesture's long press cannot carry over.
                longPressed = false;
                HomeFragment.setDragOffsetY(homeFragment, event.getY());

                // 长按处理逻辑
                // 开始计时，监听长按事件
                handler.postDelayed(longPressRunnable, 400);
                int textColor = Color.parseColor("#0042FF");
                if (homeFragment.hasSubscribeTag()) {
                    textColor = Color.parseColor("#E6FFFFFF");
                }
                homeFragment.pressHintText.setTextColor(textColor);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (touchBlocked) {
                    return true;
                }
                int textColor = Color.parseColor("#1A2029");
                int iconResId = R.drawable.icon_input_bg_new;
                if (homeFragment.hasSubscribeTag()) {
                    textColor = Color.parseColor("#E6FFFFFF");
                    iconResId = R.drawable.icon_input_bg_fullscreen;
                }
                homeFragment.pressHintText.setTextColor(textColor);
                HomeFragment.setVoiceCancelState(homeFragment, false);
                homeFragment.iconDone.setImageResource(iconResId);

                // 释放了手指，取消长按事件
                handler.removeCallbacks(longPressRunnable);
                if (!longPressed) {
                    ToastUtils.showToastOnMain(homeFragment.getActivity(), "长按时间太短");
                } else {
                    // The vertical offset goes to VoiceGlideHelper.checkGlideAndStop with -50;
                    // only when it reports no cancel is the stop event posted to the main thread.
                    float moveY = event.getY() - HomeFragment.getDimAlpha(homeFragment);
                    boolean isCancel = VoiceGlideHelper.checkGlideAndStop(moveY, -50);
                    if (!isCancel) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                stopVoiceListen();
                            }
                        });

                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchBlocked) {
                    return true;
                }
                float moveY = event.getY() - HomeFragment.getDimAlpha(homeFragment);
                // During moves the cancel state follows the same check with -200, unless
                // HomeFragment.isCaptureEnabled is true.
                if (!HomeFragment.isCaptureEnabled(homeFragment)) {
                    HomeFragment.setVoiceCancelState(homeFragment, VoiceGlideHelper.checkGlideAndStop(moveY, -200));
                }
            }
        }
        // Returning true for every action, including when inputMode is not 1, consumes the touch
        // so the view does not handle it itself.
        return true;
    }
}
