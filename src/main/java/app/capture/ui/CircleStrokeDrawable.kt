/*
 * Draws a white, anti-aliased circle outline centred in its bounds and sized so the stroke stays
 * inside the shorter side.
 */
package app.capture.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.min

class CircleStrokeDrawable : Drawable() {

    private var radius = 0f
    private var centerX = 0f
    private var centerY = 0f

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.WHITE
    }

    /**
     * Returns true only when the width actually changed, so the caller can decide whether to
     * redraw. The radius picks up the new width only at the next bounds change.
     */
    fun updateStrokeWidth(width: Float) : Boolean {
        return if (paint.strokeWidth == width) {
            false
        } else {
            paint.strokeWidth = width
            true
        }
    }

    override fun draw(canvas: Canvas) {
        // The radius stays 0 until bounds are first set, so nothing is drawn before then.
        if (radius == 0f) return
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun onBoundsChange(bounds: Rect) {
        val w = bounds.width()
        val h = bounds.height()
        // Half the stroke is subtracted because the stroke is drawn centred on the path. For
        // example, 100x80 bounds with a 4 px stroke give a radius of 38, so the outer edge reaches
        // 40.
        radius = min(w, h) / 2f - paint.strokeWidth / 2

        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
}
