/*
 * Shrinks an activity's content view to the visible window area while the soft keyboard is open
 * and restores it afterwards. attach hooks a global layout listener on the first child of the
 * content frame, and each layout pass compares the visible height with the root view height and
 * rewrites that child's layout height.
 */
package com.torrator.qingyan;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import app.logging.Logger;

public class SoftInputResizer {
    public View contentView;
    public FrameLayout.LayoutParams contentLayoutParams;
    public int usableHeightPrevious;

    public SoftInputResizer(Activity activity) {
        this.contentView = ((FrameLayout)activity.findViewById(android.R.id.content)).getChildAt(0);
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                SoftInputResizer.this.resizeContentIfNeeded();
            }
        });
        this.contentLayoutParams = (FrameLayout.LayoutParams)this.contentView.getLayoutParams();
    }

    public static void attach(Activity activity) {
        // The registered listener holds this resizer, so attach can drop its reference.
        new SoftInputResizer(activity);
    }

    public final int computeUsableHeight() {
        Rect rect = new Rect();
        this.contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    public final void resizeContentIfNeeded() {
        int usableHeightNow = this.computeUsableHeight();
        Logger.logWithTag("AndroidBug5497Workaround", "usableHeightNow: " + usableHeightNow);
        // usableHeightPrevious starts at 0, so the first pass always sets a height; the
        // requestLayout below causes another pass with the same visible height, which this check
        // stops from looping.
        if(usableHeightNow != this.usableHeightPrevious) {
            int heightPrevious = this.contentView.getRootView().getHeight();
            int heightDifference = heightPrevious - usableHeightNow;
            // A difference above a quarter of the root height means the soft keyboard is shown
            if(heightDifference > heightPrevious / 4) {
                // Example: root 2000 px and visible 1120 px give 880 > 500, so height 1120;
                // visible 1920 px gives 80, so height returns to 2000.
                this.contentLayoutParams.height = heightPrevious - heightDifference;
            }
            else {
                this.contentLayoutParams.height = heightPrevious;
            }

            Logger.logWithTag("AndroidBug5497Workaround", "possiblyResizeChildOfContent: " + this.contentLayoutParams.height);
            this.contentView.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
