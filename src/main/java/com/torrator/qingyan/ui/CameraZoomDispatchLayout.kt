/*
 * Routes touches on a camera screen between a preview view and a pager, both looked up by id once
 * inflation finishes. Touches in a strip along the bottom edge get ordinary dispatch. Multi-finger
 * events go to the preview for pinch zoom. Single-finger events go to the pager for swiping, and
 * DOWN and an unmoved UP are also copied to the preview so it can see taps. The DOWN position and
 * the moved flag carry state across one gesture.
 */
package com.torrator.qingyan.ui

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class CameraZoomDispatchLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The strip is 50dp converted with system display metrics: at density 3 this is 150px, so in a
     * 2000px-tall layout it starts at y = 1850.
     */
    private val bottomZoneHeight =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            50f,
            Resources.getSystem().displayMetrics
        )

    private var previewView: View? = null
    private var viewPager: View? = null

    private var downX = 0f
    private var downY = 0f
    private var moved = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        // 1️⃣ 底部区域：普通点击
        if (ev.y >= height - bottomZoneHeight) {
            return super.dispatchTouchEvent(ev)
        }

        // 2️⃣ 多指：缩放
        if (ev.pointerCount > 1) {
            // If no preview view with that id was found, the event falls back to ordinary
            // dispatch.
            return previewView?.dispatchTouchEvent(ev)
                ?: super.dispatchTouchEvent(ev)
        }

        when (ev.action) {

            // ========== 单指 DOWN ==========
            MotionEvent.ACTION_DOWN -> {
                moved = false
                downX = ev.x
                downY = ev.y

                // ✅ 把 DOWN 明确给 PreviewView
                previewView?.dispatchTouchEvent(ev)
            }

            // ========== MOVE ==========
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(ev.x - downX)
                val dy = abs(ev.y - downY)
                // Once set, the flag stays true until the next DOWN, so a drag that returns to its
                // start is still not treated as a tap.
                if (dx > touchSlop || dy > touchSlop) {
                    moved = true
                }
            }

            // ========== UP ==========
            MotionEvent.ACTION_UP -> {
                // ✅ 一次、单指、未移动 → 点击
                if (!moved) {
                    previewView?.dispatchTouchEvent(ev)
                }
            }
        }

        // 4️⃣ 其它一律给 ViewPager（滑动/fling）
        return viewPager?.dispatchTouchEvent(ev)
            ?: super.dispatchTouchEvent(ev)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        previewView = findViewById(com.torrator.qingyan.camera.R.id.previewView)
        viewPager = findViewById(com.torrator.qingyan.camera.R.id.viewPager)
    }
}
