/*
 * A LinearLayout that hides itself when every child is GONE and shows itself otherwise. One
 * global-layout listener, kept in a field, runs updateVisibility after layout passes. The
 * constructors register it, attaching to a window re-registers it, and detaching removes it.
 */
package com.torrator.qingyan.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.logging.Logger;

public class VisibilityAwareLinearLayout extends LinearLayout {
    /**
     * Stored once so the same object can be passed to both add and remove; a fresh method
     * reference each time would not match on removal.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::updateVisibility;

    public VisibilityAwareLinearLayout(Context context) {
        super(context);
        registerLayoutListener();
    }

    public VisibilityAwareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerLayoutListener();
    }

    public VisibilityAwareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerLayoutListener();
    }

    /**
     * A layout with no children also counts as all gone, because the loop never clears the flag,
     * so an empty instance hides itself.
     */
    private void updateVisibility() {
        boolean allGone = true;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                allGone = false;
                break;
            }
        }
        Logger.log("VisibilityAwareLinearLayout", "All children allGone are " + allGone);
        if (allGone) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    public final void registerLayoutListener() {
        // The observer fires after any layout pass in the tree, even while this view is GONE, so
        // it reappears once a child is shown. It is removed while this view is detached.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding prevents a second registration when the observer at attach time
        // is the same one the constructor registered with.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }
}
