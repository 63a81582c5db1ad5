/*
 * Runs an endless carousel on a ViewPager. A main-thread Handler reposts scrollTask every interval
 * milliseconds, and each run moves forward one page. The overridden setCurrentItem wraps the
 * index, so the last page leads back to the first. A touch listener and onInterceptTouchEvent both
 * pause the loop on down and restart it on up or cancel, using isTouching to block restarts while
 * a finger is down. Attaching to a window starts the loop and detaching stops it; startAutoScroll
 * removes any pending task before posting, so at most one chain of posts exists.
 */
package com.torrator.qingyan.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.logging.Logger;

public class AutoScrollViewPager extends ViewPager {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public int interval = 3000; // 默认3秒
    public boolean autoScroll = true; // 是否启用自动滚动
    public boolean isTouching = false;
    /**
     * Moves forward one page and reposts itself. Once the adapter is gone or has one page or
     * fewer, it stops reposting and the loop ends until startAutoScroll is called again.
     */
    public final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                int currentItem = getCurrentItem();
                int nextItem = currentItem + 1;
                // The index may equal count here; the override below wraps it, e.g. with 3 pages,
                // page 2 becomes 3 and then 3 % 3 = 0.
                setCurrentItem(nextItem, true);
                handler.postDelayed(this, interval);
            }
        }
    };

    public final void initTouchListener() {

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stopAutoScroll();
                        isTouching = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isTouching = false;
                        if (autoScroll) {
                            startAutoScroll();
                        }
                        break;
                }
                // Returning false leaves the event to the ViewPager, so the user can still swipe
                // while the timer is paused.
                return false; //不消耗事件
            }
        });
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (getAdapter() != null) {
            int count = getAdapter().getCount();
            if (count > 0) {
                // Modulo keeps any non-negative request inside 0..count-1; with no pages the call
                // is dropped.
                super.setCurrentItem(item % count, smoothScroll);
            }
        }
    }

    public AutoScrollViewPager(Context context) {
        super(context);
        initTouchListener();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    public void startAutoScroll() {
        // Refuses to start while disabled or while a finger is down, so after a touch pause only
        // the touch-up path restarts the loop.
        if (!autoScroll || isTouching) return;

        if (getAdapter() != null && getAdapter().getCount() > 1) {
            Logger.info("AutoScrollViewPager", "开始轮播");
            stopAutoScroll(); // 防止重复启动
            handler.postDelayed(scrollTask, interval);
        }
    }

    public void stopAutoScroll() {

        Logger.info("AutoScrollViewPager", " 暂停轮播");
        handler.removeCallbacks(scrollTask);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs before children get the event, so touches on a page's own clickable child still
        // pause the loop; ACTION_MOVE also keeps it paused.
        if (autoScroll == true) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stopAutoScroll();
                    isTouching = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    stopAutoScroll();
                    isTouching = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isTouching = false;
                    if (autoScroll) {
                        startAutoScroll();
                    }
                    break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void setAutoScrollEnabled(boolean enabled) {
        this.autoScroll = enabled;
        if (enabled) startAutoScroll();
        else stopAutoScroll();
    }

    /**
     * Only stores the value; scrollTask reads interval each time it reposts, so a running chain
     * uses the new delay from its next step.
     */
    public void setInterval(int millis) {
        this.interval = millis;
    }
}
