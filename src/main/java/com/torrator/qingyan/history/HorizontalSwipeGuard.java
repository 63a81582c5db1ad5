/*
 * Makes a nested RecyclerView keep vertical drags away from its parent. It watches each gesture
 * from down to up or cancel. It never consumes an event, so the RecyclerView still handles every
 * touch itself.
 */
package com.torrator.qingyan.history;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSwipeGuard {

    // 纵向滑动超过阈值时，阻止父容器拦截触摸事件
    public static void attach(RecyclerView innerRv) {
        final int slop = ViewConfiguration.get(innerRv.getContext()).getScaledTouchSlop();

        // setOnTouchListener holds one listener per view, so this replaces any touch listener set
        // earlier on innerRv.
        innerRv.setOnTouchListener(new View.OnTouchListener() {
            // State for the gesture in progress; it is reset on each ACTION_DOWN.
            float downX, downY;
            boolean disallowed;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getX();
                        downY = e.getY();
                        disallowed = false;
                        // Clears any disallow request left by an earlier gesture so the parent
                        // starts each gesture free to intercept.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(e.getX() - downX);
                        float dy = Math.abs(e.getY() - downY);
                        // For example, with slop 8, a move of dx 3 and dy 10 triggers the request,
                        // but dx 12 and dy 10 does not. The disallowed flag makes the request fire
                        // at most once per gesture.
                        if (!disallowed && dy > dx && dy > slop) {
                            disallowed = true;
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Releases the parent at gesture end so later gestures begin unrestricted.
                        disallowed = false;

                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false; // 不吃掉事件
            }
        });
    }
}
