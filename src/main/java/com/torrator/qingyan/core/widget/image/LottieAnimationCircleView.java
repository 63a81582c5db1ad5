package com.torrator.qingyan.core.widget.image;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Lottie view clipped to the circle that fits it (the voice logo that animates while a sample
 * plays in setting/timbre/TimbreCloneDialogFragment).
 */
public class LottieAnimationCircleView extends LottieAnimationView {

    public LottieAnimationCircleView(Context context) {
        this(context, null);
    }

    public LottieAnimationCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int size = Math.min(view.getWidth(), view.getHeight());
                int left = (view.getWidth() - size) / 2;
                int top = (view.getHeight() - size) / 2;
                outline.setOval(left, top, left + size, top + size);
            }
        });
        setClipToOutline(true);
    }
}
