/*
 * Turns a smoothed volume into a scale of 1 + v/30, so 0 gives 1.0 and 15 gives 1.5.
 */
package com.torrator.qingyan.llj

class ScaleUpdater(private val activity: LLJCallActivity) {
    operator fun invoke(smoothed: Float) {
        val scale = 1 + smoothed / 30
        activity.animateSpeed(scale)
    }
}
