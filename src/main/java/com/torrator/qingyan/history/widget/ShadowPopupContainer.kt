/*
 * A FrameLayout that paints its own popup background behind its children: two soft shadows, then a
 * solid rounded fill, then a 1dp outline, all fitted to the area inside the padding. The colours
 * come from resources once, at construction. The corner radius starts at 28dp and can be replaced
 * through setPopupCornerRadius, which triggers a redraw.
 */
package com.torrator.qingyan.history.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.util.ScreenUtils
import com.torrator.qingyan.R

class ShadowPopupContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private var cornerRadius = ScreenUtils.dpToPx(context, 28f).toFloat()

    init {
        // ViewGroups skip onDraw by default, so without this line no background would be painted.
        setWillNotDraw(false)
        // A software layer lets setShadowLayer render on the rounded rectangle, which hardware
        // rendering does not do on older API levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        val colorFill = ContextCompat.getColor(context, R.color.history_create_menu_popup_bg)
        val colorStroke = ContextCompat.getColor(context, R.color.history_create_menu_popup_stroke)
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = colorFill
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = ScreenUtils.dpToPx(context, 1f).toFloat()
        strokePaint.color = colorStroke
        // The shadow shape uses the fill colour, so it matches the fill drawn over it afterwards.
        shadowPaint.color = colorFill
    }

    override fun onDraw(canvas: Canvas) {
        // The rectangle sits inside the padding, so the padding is the room the blur has to show;
        // with zero padding the shadow falls outside the view and is clipped.
        bounds.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            (width - paddingRight).toFloat(),
            (height - paddingBottom).toFloat()
        )
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.color = fillPaint.color
        // The first pass is a tight, faint halo: a 2dp blur with no offset at alpha 0x0A.
        shadowPaint.setShadowLayer(ScreenUtils.dpToPx(context, 2f).toFloat(), 0f, 0f, Color.argb(0x0A, 0, 0, 0))
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shadowPaint)

        // The second pass is a broad drop shadow: a 25dp blur shifted 8dp down at alpha 0x1F.
        shadowPaint.setShadowLayer(
            ScreenUtils.dpToPx(context, 25f).toFloat(),
            0f,
            ScreenUtils.dpToPx(context, 8f).toFloat(),
            Color.argb(0x1F, 0, 0, 0)
        )
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shadowPaint)
        shadowPaint.clearShadowLayer()

        // The fill covers both shadow shapes, so only the blur outside the edge stays visible. The
        // stroke goes last so the outline sits on top.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint)
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint)
    }

    fun setPopupCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }
}
