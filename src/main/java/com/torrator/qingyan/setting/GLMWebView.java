/*
 * A WebView that shares touch gestures with the nearest scrolling or paging ancestor, and can
 * limit its text-selection menu to copy. On each touch-down it looks up that ancestor and asks it
 * not to intercept, so the page gets the drag first. When a horizontal scroll hits its edge, the
 * same lookup runs again and interception is allowed back, letting the ancestor take over the
 * swipe. The ancestor is found afresh on every call, so nothing is cached between gestures.
 */
package com.torrator.qingyan.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import androidx.viewpager.widget.ViewPager;

public final class GLMWebView extends WebView {
    // When set, the text-selection menu offers copy only.
    private boolean onlyCopy = true;

    /**
     * Read only when an action mode starts, so a menu already showing keeps its current items.
     */
    public void setOnlyCopy(boolean onlyCopy) {
        this.onlyCopy = onlyCopy;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (!onlyCopy) {
            return super.startActionMode(callback, type);
        }
        // The wrapper forwards each event to the original callback and only trims the menu after
        // that callback has prepared it.
        return super.startActionMode(new ActionMode.Callback2() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return callback.onCreateActionMode(mode, menu); }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                boolean changed = callback.onPrepareActionMode(mode, menu);
                // Walking from the last index down keeps the lower indices valid while items are
                // removed.
                for (int i = menu.size() - 1; i >= 0; i--) {
                    if (menu.getItem(i).getItemId() != android.R.id.copy) menu.removeItem(menu.getItem(i).getItemId());
                }
                return changed;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return callback.onActionItemClicked(mode, item); }
            public void onDestroyActionMode(ActionMode mode) { callback.onDestroyActionMode(mode); }
        }, type);
    }

    public GLMWebView(Context context) {
        super(context);
    }

    public GLMWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GLMWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Walks up the parent chain to the nearest scrolling or paging container, or the topmost non-View parent.
    public static ViewParent findScrollContainer(View view) {
        // A detached view has no parent, so the result is null and the callers make no request.
        ViewParent parent = view.getParent();
        if (parent == null) {
            return null;
        }
        // The non-View test ends the walk at the topmost parent, so any attached view gets a
        // non-null result.
        if ((parent instanceof ViewPager) || (parent instanceof AbsListView) || (parent instanceof ScrollView) || (parent instanceof HorizontalScrollView) || (parent instanceof GridView) || (parent instanceof SlidingPaneLayout) || !(parent instanceof View)) {
            return parent;
        }
        return findScrollContainer((View) parent);
    }

    @Override
    public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Once content can scroll no further sideways, the
        // container may intercept again, so a pager can take over the swipe. A vertical clamp
        // alone changes nothing.
        if (clampedX) {
            ViewParent container = findScrollContainer(this);
            if (container != null) {
                container.requestDisallowInterceptTouchEvent(false);
            }
        }
        // Runs after the request, so normal overscroll handling still follows.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // At the start of each gesture the container is told not to
        // intercept, and the WebView gets the drag first.
        if (motionEvent != null && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent container = findScrollContainer(this);
            if (container != null) {
                container.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Every event still reaches WebView's own handling, and its result is returned.
        return super.onTouchEvent(motionEvent);
    }
}
