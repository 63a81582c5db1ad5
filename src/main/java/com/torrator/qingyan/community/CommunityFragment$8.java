package com.torrator.qingyan.community;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.elvishew.xlog.XLog;
import com.torrator.qingyan.R;

import d7.q1_2;

import p8.c_2;
import p8.f_2;
import org.greenrobot.eventbus.EventBus;

class CommunityFragment$8 implements View.OnTouchListener {
    float mStartX;

    final CommunityFragment fragment;
    private Handler longClickHandler = new Handler();
    private boolean isLongClick = false;
    private Runnable longClickRunnable = new CommunityFragment$8$1(this);

    public CommunityFragment$8(CommunityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (CommunityFragment.getCurrentInputState(this.fragment) == 1) {
            if (event.getAction() == 0) {
                this.isLongClick = false;
                this.mStartX = event.getY();
                this.longClickHandler.postDelayed(this.longClickRunnable, 400L);
                CommunityFragment.getInputLayout(this.fragment).setBackgroundResource(R.drawable.btn_content_circle_black);
            } else if (event.getAction() != 1 && event.getAction() != 3) {
                if (event.getAction() == 2) {
                    XLog.d("CommunityFragment 移动" + event.getAction());
                    c_2.a(event.getY() - this.mStartX, -200);
                }
            } else {
                XLog.d("CommunityFragment 取消" + event.getAction());
                CommunityFragment.getInputLayout(this.fragment).setBackgroundResource(R.drawable.btn_content_circle_white);
                this.longClickHandler.removeCallbacks(this.longClickRunnable);
                if (!this.isLongClick) {
                    q1_2.c(this.fragment.getActivity(), "长按时间太短");
                } else if (!c_2.a(event.getY() - this.mStartX, -50)) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        EventBus.getDefault().post(new f_2("stop_voice_listen"));
                    }, 300);
                }
            }
        }
        return false;
    }

    public static boolean isLongClick(CommunityFragment$8 listener) {
        return listener.isLongClick;
    }

    public static void setLongClick(CommunityFragment$8 listener, boolean isLongClick) {
        listener.isLongClick = isLongClick;
    }
}
