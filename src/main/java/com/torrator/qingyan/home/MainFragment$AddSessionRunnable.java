package com.torrator.qingyan.home;

import com.torrator.qingyan.LoginSuccessEvent;

import org.greenrobot.eventbus.EventBus;

// 添加新会话事件
public class MainFragment$AddSessionRunnable implements Runnable {
    public final MainFragment mainFragment;

    public MainFragment$AddSessionRunnable(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public void run() {
        // No event is sent while the fragment has no activity. This check runs when the runnable
        // executes.
        if (mainFragment.getActivity() == null) {
            return;
        }
        EventBus.getDefault().postSticky(new LoginSuccessEvent("add_new_seesion"));
    }
}
