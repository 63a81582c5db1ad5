/*
 * Animator listener that sets the given Lottie view to GONE when the animation it is attached to
 * ends; nothing here makes the view visible again.
 */
package com.torrator.qingyan.llj

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.airbnb.lottie.LottieAnimationView

class HideOnAnimationEnd(private val view: LottieAnimationView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }
}
