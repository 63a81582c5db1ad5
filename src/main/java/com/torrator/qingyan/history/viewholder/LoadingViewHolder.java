/*
 * Spins a loading image without end: start builds a rotation animation on its first call and
 * reuses it after that, and stop clears it.
 */
package com.torrator.qingyan.history.viewholder;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
    private ImageView iv_ing;
    private AnimationSet animationSet;

    public LoadingViewHolder(View view) {
        super(view);
        iv_ing =  view.findViewById(R.id.iv_history_loading);
    }

    public void start(){
        if(animationSet == null){
            animationSet = new AnimationSet(true);
            // The second pivot type, 1, equals Animation.RELATIVE_TO_SELF, so the image turns
            // about its own centre, from 0 to 359 degrees every 1000 ms.
            RotateAnimation animation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, 1, 0.5f);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setStartOffset(0);
            animation.setDuration(1000);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            // The linear interpolator keeps the speed even, so there is no easing pause at each
            // repeat.
            animationSet.setInterpolator(linearInterpolator);
            animationSet.addAnimation(animation);
        }
        iv_ing.startAnimation(animationSet);
    }

    public void stop(){
        // Clearing is skipped until start has built the animation once.
        if(animationSet != null)
        iv_ing.clearAnimation();
    }
}
