/*
 * Extends SlidingPaneLayout so that swiping the pane open can be turned off with setCanOpenPane,
 * and lets outside code hand an ongoing gesture to the pane's drag handling. With canOpenPane true
 * the default behaviour runs, except that a drag starting away from the left edge gives way to a
 * child that can scroll horizontally. With it false, a gesture reaches the pane only if the pane
 * was open at ACTION_DOWN, or after setFlutterDragTakeover(true) injects a synthetic DOWN in the
 * middle of the gesture. dispatchTouchEvent resets the per-gesture flags at DOWN and at UP or
 * CANCEL, and records the last raw coordinates that the takeover needs.
 */
package com.torrator.qingyan.home;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import androidx.core.view.MotionEventCompat;

import app.logging.Logger;

/**
 * 可禁止手动滑开面板的 SlidingPaneLayout，并支持由外部拖动接管触摸序列。
 */
public class NoSwipeSlidingPaneLayout extends SlidingPaneLayout {

    /** ACTION_DOWN 时的坐标。 */
    public float downX;
    public float downY;

    /** 边缘滑动阈值，由二参和三参构造函数初始化。 */
    public float edgeSlop;

    /** 为 true 时按 SlidingPaneLayout 的默认逻辑处理触摸。 */
    public boolean canOpenPane = true;

    /** 是否正在接管拖动，由 setFlutterDragTakeover 设置；接管期间拦截所有事件。 */
    public boolean takingOver = false;

    /** 接管期间是否已拦截过事件。 */
    public boolean takeoverConsumed = false;

    /** 本次触摸序列是否交给 SlidingPaneLayout 处理，在 ACTION_DOWN 时确定。 */
    public boolean slideAllowed = false;

    /**
     * 最近一次触摸事件的屏幕坐标，由 dispatchTouchEvent 更新。
     * setFlutterDragTakeover(true) 合成 DOWN 时用它计算本视图内的坐标。
     */
    public float lastRawX = 0f;
    public float lastRawY = 0f;

    /**
     * edgeSlop stays 0 with this constructor, so any down point with x above 0 counts as away from
     * the edge.
     */
    public NoSwipeSlidingPaneLayout(Context context) {
        super(context);
    }

    public NoSwipeSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    public NoSwipeSlidingPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            takingOver = false;
            takeoverConsumed = false;
            // Decided once per gesture, at DOWN. With canOpenPane true the default path runs and
            // this stays false; otherwise it takes the result of isOpen().
            slideAllowed = canOpenPane ? false : isOpen();
        }
        // The flags are reset before super so that onInterceptTouchEvent sees this gesture's
        // state.
        boolean handled = super.dispatchTouchEvent(ev);
        // touchActive is set only after super has handled DOWN; UP or CANCEL clear every takeover
        // flag so the next gesture starts clean.
        if (action == MotionEvent.ACTION_DOWN) {
            touchActive = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchActive = false;
            takingOver = false;
            takeoverConsumed = false;
            slideAllowed = false;
        }
        // Recorded after every event; setFlutterDragTakeover(true) places its synthetic DOWN at
        // this point.
        lastRawX = ev.getRawX();
        lastRawY = ev.getRawY();
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a takeover every event is intercepted, and takeoverConsumed then stops
        // setFlutterDragTakeover(false) from ending the takeover before the gesture's UP or
        // CANCEL.
        if (takingOver) {
            takeoverConsumed = true;
            return true;
        }
        if (canOpenPane) {
            int action = MotionEventCompat.getActionMasked(ev);
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_MOVE) {
                    float curX = ev.getX();
                    float curY = ev.getY();
                    // 按下点不在边缘且子视图可横向滚动时，向父类传入 ACTION_CANCEL，让子视图处理滑动
                    if (downX > edgeSlop && !isOpen()) {
                        // Example: a down at x=200 and a current x of 150 give dx=-50; if a child
                        // can scroll by that amount, super gets a CANCEL copy instead, which keeps
                        // it from starting a pane drag, and its answer is returned.
                        int dx = Math.round(curX - downX);
                        if (canScroll(this, false, dx, Math.round(curX), Math.round(curY))) {
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            boolean intercepted = super.onInterceptTouchEvent(cancel);
                            cancel.recycle();
                            return intercepted;
                        }
                    }
                }
            } else {
                downX = ev.getX();
                downY = ev.getY();
            }
            return super.onInterceptTouchEvent(ev);
        }
        if (slideAllowed) {
            return super.onInterceptTouchEvent(ev);
        }
        // Pane swiping is off and the pane was closed at DOWN, so the children get the whole
        // gesture.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a takeover, events go to the pane's drag handling, and true is returned so the
        // rest of the gesture keeps arriving here; exceptions from super are logged and dropped.
        if (takingOver) {
            try {
                super.onTouchEvent(ev);
            } catch (Exception e) {
                Logger.e("NoSwipeSlidingPaneLayout takeover onTouchEvent failed, e:" + e.getMessage());
            }
            return true;
        }
        // Outside a takeover, exceptions from super are swallowed and reported as not handled.
        if (canOpenPane) {
            try {
                return super.onTouchEvent(ev);
            } catch (Exception ignored) {
                return false;
            }
        }
        if (slideAllowed) {
            try {
                return super.onTouchEvent(ev);
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * onInterceptTouchEvent reads this on every event, but slideAllowed picks up the new value
     * only at the next ACTION_DOWN.
     */
    public void setCanOpenPane(boolean canOpenPane) {
        this.canOpenPane = canOpenPane;
    }

    /** 当前是否有进行中的触摸序列。 */
    public boolean touchActive = false;

    /**
     * 开始或结束接管拖动。开始时向父类注入一个合成的 ACTION_DOWN，
     * 之后的事件在 onTouchEvent 中交给父类处理。
     */
    public void setFlutterDragTakeover(boolean takeover) {
        if (takeover) {
            // A takeover starts at most once per gesture, only while a touch is active, and only
            // when pane swiping is off and not already allowed for this gesture.
            if (takingOver || takeoverConsumed || slideAllowed) return;
            if (!touchActive) return;
            if (canOpenPane) return;
            takingOver = true;
            float x = lastRawX;
            float y = lastRawY;
            // 屏幕坐标转换为本视图坐标
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            // Example: a last raw point of (300, 900) with the view at screen position (0, 200)
            // gives the local point (300, 700).
            float localX = x - loc[0];
            float localY = y - loc[1];
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, localX, localY, 0);
            try {
                // Fed straight to super.onTouchEvent rather than dispatched, so the pane starts a
                // drag from the finger's current point; the event is recycled in finally even if
                // this throws.
                super.onTouchEvent(down);
            } catch (Exception e) {
                Logger.e("NoSwipeSlidingPaneLayout inject synthetic DOWN failed, e:" + e.getMessage());
            } finally {
                down.recycle();
            }
            return;
        }
        // 已拦截过事件时不结束接管，由本次序列的 ACTION_UP / ACTION_CANCEL 清除
        if (takeoverConsumed) return;
        // Before any event has been intercepted, ending the takeover only clears the flag.
        takingOver = false;
    }
}
