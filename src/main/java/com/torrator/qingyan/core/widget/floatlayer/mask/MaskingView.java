/*
 * Draws a dim layer with a hole cut over the anchor view and routes each tap by whether it lands
 * in that hole. The hole is recomputed from window positions on every draw and every tap, so it
 * follows the anchor if the anchor moves.
 */
package com.torrator.qingyan.core.widget.floatlayer.mask;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-window mask laid over the activity's decor view under a tip (TipFloatLayer). With dim on it
 * darkens everything except the anchor view's area (alpha maskAlpha, 0..1; a negative value means
 * half). A tap on the anchor's area calls onMaskClick, a tap anywhere else onMaskDisappear.
 */
@SuppressLint("ViewConstructor")
public class MaskingView extends View {

    public interface OnMaskViewClickListener {
        void onMaskDisappear();

        void onMaskClick();
    }

    private final View anchorView;
    private final boolean dim;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect anchorRect = new Rect();
    private final int[] location = new int[2];
    private OnMaskViewClickListener listener;

    public MaskingView(View anchorView, boolean dim, float maskAlpha) {
        super(anchorView.getContext());
        this.anchorView = anchorView;
        this.dim = dim;
        // A negative maskAlpha becomes 0.5 and anything above 1 is capped at 1; for example, 0.3
        // gives round(76.5) = 77 of 255.
        float alpha = maskAlpha < 0 ? 0.5f : Math.min(1f, maskAlpha);
        dimPaint.setColor(Color.argb(Math.round(alpha * 255), 0, 0, 0));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnMaskViewClick(OnMaskViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Converts the anchor's window position into this view's coordinates; an anchor at (100, 300)
     * under a mask at (0, 50) gives a rect from (100, 250). The shared anchorRect is overwritten
     * on each call.
     */
    private Rect anchorBounds() {
        anchorView.getLocationInWindow(location);
        int[] own = new int[2];
        getLocationInWindow(own);
        anchorRect.set(location[0] - own[0], location[1] - own[1],
                location[0] - own[0] + anchorView.getWidth(), location[1] - own[1] + anchorView.getHeight());
        return anchorRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!dim) {
            return;
        }
        // The offscreen layer makes CLEAR erase only the dim pixels inside it, leaving a
        // see-through hole instead of wiping what lies beneath.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(anchorBounds(), clearPaint);
        canvas.restoreToCount(layer);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            if (anchorBounds().contains((int) event.getX(), (int) event.getY())) {
                listener.onMaskClick();
            } else {
                listener.onMaskDisappear();
            }
        }
        // Every touch is consumed, so views under the mask get none; returning true on ACTION_DOWN
        // is what lets the later ACTION_UP reach here.
        return true;
    }
}
