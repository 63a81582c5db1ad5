/*
 * A ViewPager whose paging can be switched off and which yields horizontal drags to children that
 * can scroll themselves. onInterceptTouchEvent records where a gesture starts. On each move it
 * asks ViewPager's canScroll whether a child under the finger can scroll by the distance moved,
 * and if so it feeds the pager a cancel copy of the event instead. With swipeEnabled false,
 * neither interception nor touch handling pages.
 */
package com.torrator.qingyan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MotionEventCompat;

import app.logging.Logger;

public class CustomViewPager extends ViewPager {

    public float edgeSlop;
    public float downX;
    public float downY;

    public boolean swipeEnabled = true;

    public CustomViewPager(Context context) {
        // Only the two-argument constructor reads the edge slop; here edgeSlop stays 0, so any
        // down position with x above 0 takes the child check.
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        edgeSlop = configuration.getScaledEdgeSlop();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            try {
                final int action = MotionEventCompat.getActionMasked(ev);
                switch (action) {
                    //1.按下
                    case MotionEvent.ACTION_DOWN:
                        downX = ev.getX();
                        downY = ev.getY();
                        break;
                    //2.滑动
                    case MotionEvent.ACTION_MOVE:
                        float curX = ev.getX();
                        float curY = ev.getY();
                        // 计算x轴方向移动的距离
                        float deltaX = curX - downX;
                        // Gestures that start within the system edge slop of the left side skip
                        // the child check and go to the pager as usual.
                        boolean slop = (downX > edgeSlop);
                        if (slop) {
                            // 子控件可横向滚动时，改以取消事件交给父类处理
                            if (canScroll(this, false, Math.round(deltaX), Math.round(curX), Math.round(curY))) {
                                // A copy is sent so the original event stays unchanged. The pager
                                // sees a cancel and drops its drag tracking, and the copy is
                                // recycled after use.
                                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                boolean intercepted = super.onInterceptTouchEvent(cancelEvent);
                                cancelEvent.recycle();
                                return intercepted;
                            }
                        }
                        break;
                }

                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                // Any exception from the pager's interception counts as not intercepted, which
                // leaves the event to children.
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return swipeEnabled && super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.error("CustomViewPager failed to onTouchEvent, e:" + e.getMessage());
        }
        // Reached only when super.onTouchEvent threw, which can happen only with swipeEnabled
        // true, so this returns true and keeps the gesture.
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }


}
