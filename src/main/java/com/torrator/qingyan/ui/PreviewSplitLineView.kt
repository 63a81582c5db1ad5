/*
 * Draws an evenly spaced grid of lineCount horizontal and lineCount vertical lines, which split
 * the view into lineCount + 1 equal bands in each direction. The lines are stroked 1dp wide in the
 * camera_white_alpha_50 color.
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

class PreviewSplitLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    private val mLinePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.camera_white_alpha_50)
        style = Paint.Style.STROKE
        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f, Resources.getSystem().displayMetrics
        )
    }

    /**
     * Setting this does not call invalidate(), so a new value shows only on the next redraw. With
     * 0 or any negative value, the 1..lineCount ranges are empty and nothing is drawn.
     */
    var lineCount = 2
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Example: with height 900 and lineCount 2, the gap is 900 / 3 = 300, so lines fall at y =
        // 300 and y = 600.
        val horizontalGap = h / (lineCount + 1)
        for (i in 1..lineCount) {
            canvas.drawLine(0f, horizontalGap * i, w, horizontalGap * i, mLinePaint)
        }

        val verticalGap = w / (lineCount + 1)
        for (i in 1..lineCount) {
            canvas.drawLine(verticalGap * i, 0f, verticalGap * i, h, mLinePaint)
        }
    }
}
