package com.torrator.qingyan.core.widget.image;

import android.content.Context;
import android.util.AttributeSet;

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
        setOutlineProvider(CircleImageView.CIRCLE);
        setClipToOutline(true);
    }
}
