/*
 * Computes popup anchor offsets in pixels from a content view's natural size, a caller-supplied
 * width contW, and fixed dp2px(10) and dp2px(5) spacings. Each method builds a fresh PopupOffset.
 * Each one measures the view again through getMeasuredWidth or getMeasuredHeight, which call
 * measure with no size limit before reading the result. Halving uses integer division, so an odd
 * dp2px(10) loses one pixel.
 */
package app.helper;

import android.graphics.Rect;
import android.view.View;

import app.util.ScreenUtils;


import app.popup.PopupOffset;

public abstract class PopupPositionHelper {
    /**
     * A null view leaves the Rect empty, giving (0, 0). Otherwise the result is half the visible
     * on-screen width and height, not a screen position.
     */
    public static PopupOffset getViewCenter(View targetView) {
        Rect rect = new Rect();
        if (targetView != null) {
            targetView.getGlobalVisibleRect(rect);
        }
        return new PopupOffset(rect.width() / 2, rect.height() / 2);
    }

    public static PopupOffset getTopOffset(View contentView, int contW) {
        PopupOffset popupOffset = new PopupOffset();
        // Worked example with dp2px(10) = 30, dp2px(5) = 15, height 100 and contW 40. X = 15 + 40
        // = 55, and Y = 100 + 30 + 15 + 15 + 15 = 175.
        popupOffset.setX(ScreenUtils.dp2px(10) / 2 + contW);
        popupOffset.setY(getMeasuredHeight(contentView) + ScreenUtils.dp2px(10) + ScreenUtils.dp2px(5) + ScreenUtils.dp2px(5) + ScreenUtils.dp2px(5));
        return popupOffset;
    }


    public static PopupOffset getLeftOffset(View contentView) {
        PopupOffset popupOffset = new PopupOffset();
        popupOffset.setX(0);
        popupOffset.setY(getMeasuredHeight(contentView) / 2);
        return popupOffset;
    }

    public static PopupOffset getRightOffset(int contW) {
        PopupOffset popupOffset = new PopupOffset();
        popupOffset.setY(0);
        popupOffset.setX(contW + ScreenUtils.dp2px(10) / 2);
        return popupOffset;
    }

    public static PopupOffset getBottomOffset(View contentView) {
        PopupOffset popupOffset = new PopupOffset();
        popupOffset.setY(getMeasuredHeight(contentView) + ScreenUtils.dp2px(10) + ScreenUtils.dp2px(5) + ScreenUtils.dp2px(5) + ScreenUtils.dp2px(5));
        int w = getMeasuredWidth(contentView);
        popupOffset.setX(w / 2 + ScreenUtils.dp2px(5));
        return popupOffset;
    }

    public static PopupOffset getStartOffset(View contentView) {
        PopupOffset popupOffset = new PopupOffset();
        popupOffset.setY(0);
        popupOffset.setX(getMeasuredWidth(contentView) / 2 + ScreenUtils.dp2px(5));
        return popupOffset;
    }

    public static PopupOffset getEndOffset(View contentView, int contW) {
        PopupOffset popupOffset = new PopupOffset();
        // With the same 30/15 sizes, width 200 and contW 40, X = 200 + 30 + 40 - 15 = 255. Y
        // matches getTopOffset.
        popupOffset.setX(getMeasuredWidth(contentView) + ScreenUtils.dp2px(10) + contW - ScreenUtils.dp2px(10) / 2);
        popupOffset.setY(getMeasuredHeight(contentView) + ScreenUtils.dp2px(10) + ScreenUtils.dp2px(5) + ScreenUtils.dp2px(5) + ScreenUtils.dp2px(5));

        return popupOffset;
    }

    public static PopupOffset getClampedEndOffset(View contentView, int contW) {
        PopupOffset popupOffset = new PopupOffset();
        popupOffset.setY(0);
        // Caps the width at the screen width minus dp2px(10). A width of 1200 on a 1080-pixel
        // screen with dp2px(10) = 30 gives min(1200, 1050) = 1050. contentView must be non-null,
        // because its Context is read here.
        int w = Math.min(getMeasuredWidth(contentView), ScreenUtils.getScreenWidth(contentView.getContext()) - ScreenUtils.dp2px(10));
        popupOffset.setX(ScreenUtils.dp2px(10) + w + contW - ScreenUtils.dp2px(10) / 2);

        return popupOffset;
    }

    public static int getPaddedWidth(View contentView) {
        return getMeasuredWidth(contentView) + 2 * ScreenUtils.dp2px(5);
    }

    public static int getMeasuredHeight(View contentView) {
        // UNSPECIFIED is the zero constant, so this is a size-0 spec with no limit and the view
        // reports its own desired size. That result replaces whatever measured size the view held
        // before.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        contentView.invalidate();
        return contentView.getMeasuredHeight();
    }

    public static int getMeasuredWidth(View contentView) {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        contentView.invalidate();
        return contentView.getMeasuredWidth();
    }
}
