/*
 * Draws a white rounded-rectangle outline, 2dp wide with 20dp corners, inset 1dp from every edge
 * of the view. A drop shadow is attached through the paint's shadow layer. The inset and radius
 * are converted from dp on every draw using the system display metrics.
 */
package com.torrator.qingyan.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.torrator.qingyan.camera.R

class ShadowRoundRectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    private val mShadowPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.white)
        style = Paint.Style.STROKE
        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2f, Resources.getSystem().displayMetrics
        )
        // The blur radius of 4 and the downward offset of 4 are raw pixels and are not converted
        // from dp, unlike the stroke width.
        setShadowLayer(
            4f, 0f, 4f, context.getColor(R.color.camera_black_alpha_60)
        )
    }


    /**
     * A stroke is centered on its path, so a 1dp inset puts the outer half of the 2dp stroke
     * exactly at the view edge. For example, at density 3 the inset is 3px and the stroke is 6px,
     * so the outer edge lands at x = 0.
     */
    override fun onDraw(canvas: Canvas) {
        val left = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f, Resources.getSystem().displayMetrics
        )
        val top = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f, Resources.getSystem().displayMetrics
        )
        val right = width - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f, Resources.getSystem().displayMetrics
        )
        val bottom = height - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f, Resources.getSystem().displayMetrics
        )
        // The same value is passed as both the x and y radius, so the corners are circular arcs.
        val radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20f, Resources.getSystem().displayMetrics
        )
        canvas.drawRoundRect(
            left, top, right, bottom, radius, radius, mShadowPaint
        )
    }
}
