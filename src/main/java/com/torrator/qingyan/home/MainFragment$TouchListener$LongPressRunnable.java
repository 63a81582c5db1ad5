package com.torrator.qingyan.home;

// 长按事件处理
public class MainFragment$TouchListener$LongPressRunnable implements Runnable {
    public final MainFragment$TouchListener touchListener;

    public MainFragment$TouchListener$LongPressRunnable(MainFragment$TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        // Setting the flag before initVoiceRecord tells the ACTION_UP branch to stop recording
        // instead of showing the "too short" toast.
        MainFragment$TouchListener.setLongPressTriggered(touchListener, true);
        if (MainFragment$TouchListener.isLongPressTriggered(touchListener)) {
            touchListener.mainFragment.initVoiceRecord();
        }
    }
}
