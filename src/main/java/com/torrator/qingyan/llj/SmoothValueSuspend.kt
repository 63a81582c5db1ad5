/*
 * One moving-average step that gives the new level a weight of 0.2; for example, acc 10 and new 20
 * give 12.
 */
package com.torrator.qingyan.llj

import chat.VolumeLevel

class SmoothValueSuspend {
    operator fun invoke(acc: Float, new: VolumeLevel): Float {
        val a = 0.2f
        return acc * (1 - a) + new.value * a
    }
}
