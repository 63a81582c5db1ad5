package com.torrator.qingyan.home;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import br.TouchUtils;
import input.VoiceInputEvent;

import com.torrator.qingyan.R;

import app.util3.AppContext;
import kn.SettingsUtils;
import app.util3.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Touch handler for the hold-to-talk button. It acts only when inputMode is 1, and it consumes
 * every event it receives.
 */
public class MainFragment$TouchListener implements View.OnTouchListener {
    public final Handler touchHandler = new Handler();
    public final MainFragment mainFragment;
    public boolean longPressTriggered = false; // 标记是否触发了长按事件
    /**
     * Decided on ACTION_DOWN and kept for the whole gesture, so the MOVE and UP events of an
     * ignored press are swallowed too.
     */
    public boolean ignoreTouch = false;

    public final Runnable longPressRunnable = new MainFragment$TouchListener$LongPressRunnable(this);

    // 公共访问方法
    public static boolean isLongPressTriggered(MainFragment$TouchListener touchListener) {
        return touchListener.longPressTriggered;
    }

    public static void setLongPressTriggered(MainFragment$TouchListener touchListener,
                                             boolean triggered) {
        touchListener.longPressTriggered = triggered;
    }

    // 实际执行语音录制停止的方法
    public static void postStopVoiceListen() {
        EventBus.getDefault()
                .j(new VoiceInputEvent("stop_voice_listen"));
    }

    public MainFragment$TouchListener(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mainFragment.inputMode == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ignoreTouch = MainFragment.shouldIgnoreTouch(mainFragment);
                if (ignoreTouch) {
                    return true;
                }
                SettingsUtils.refresh(AppContext.getInstance()
                        .getContext());
                MainFragment.setVoicePressing(mainFragment, false);
                // Reset before posting the runnable so a long press from an earlier gesture cannot
                // count for this one.
                longPressTriggered = false; // 重置长按事件标志
                MainFragment.setStartY(mainFragment, event.getY());
                // Hold threshold of 400 ms. An UP or CANCEL that arrives sooner removes the
                // runnable, and the flag stays false.
                touchHandler.postDelayed(longPressRunnable, 400L);
                mainFragment.voiceTextView.setTextColor(Color.parseColor("#0042FF"));
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (ignoreTouch) {
                    return true;
                }
                mainFragment.voiceTextView.setTextColor(Color.parseColor("#1A2029"));
                MainFragment.setVoicePressing(mainFragment, false);
                MainFragment.getInputBackground(mainFragment).setImageResource(R.drawable.icon_input_bg_new);
                touchHandler.removeCallbacks(longPressRunnable);
                // ACTION_CANCEL also reaches this branch, so a short press that gets cancelled
                // shows the toast as well.
                if (!longPressTriggered) {
                    ToastUtils.show(mainFragment.getActivity(), "长按时间太短");
                } else {
                    float endY = event.getY();
                    // The offset is measured from the DOWN position. Example: startY 500 and endY
                    // 430 give -70, which is checked against -50.
                    boolean isOutSide = TouchUtils.isCancelRecord(endY - MainFragment.getStartY(mainFragment), -50);
                    if (!isOutSide) {
                        //手指离开屏幕停止语音录制
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The stop event is posted to the main looper instead of being sent
                        // directly from the touch callback.
                        handler.post(() -> {
                            postStopVoiceListen();
                        });
                    }

                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (ignoreTouch) {
                    return true;
                }
                float currentY = event.getY();
                float deltaY = currentY - MainFragment.getStartY(mainFragment);
                if (!MainFragment.isVoiceRecording(mainFragment)) {
                    // While not yet recording, pressing is derived from the -200 threshold instead
                    // of the -50 used on release.
                    MainFragment.setVoicePressing(mainFragment, TouchUtils.isCancelRecord(deltaY, -200));
                }

            }
        }
        // Returns true even when inputMode is not 1, so this view never passes touches on.
        return true;
    }
}
