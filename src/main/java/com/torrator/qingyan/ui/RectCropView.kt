package com.torrator.qingyan.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A crop frame over the image of RectCropImageActivity. The image (imageWidth x imageHeight px on
 * screen) is centred in this view; dragging moves the nearest edge of the frame.
 * currentSelectedBitmapRect is the frame in the shown image's pixels (the bitmap Glide loads for
 * the view is sized to it).
 */
class RectCropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val imageRect = RectF()
    private val cropRect = RectF()
    private var dragEdge = -1
    private val minSize = 48f

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.WHITE }
    private val maskPaint = Paint().apply { color = Color.argb(0x88, 0, 0, 0) }

    /** position: the frame as fractions (0..1) of the image; null for the whole image. */
    fun setupCropArea(imageWidth: Int, imageHeight: Int, position: RectF?) {
        val left = (width - imageWidth) / 2f
        val top = (height - imageHeight) / 2f
        imageRect.set(left, top, left + imageWidth, top + imageHeight)
        val p = position ?: RectF(0f, 0f, 1f, 1f)
        cropRect.set(
            left + p.left * imageWidth, top + p.top * imageHeight,
            left + p.right * imageWidth, top + p.bottom * imageHeight
        )
        invalidate()
    }

    val currentSelectedBitmapRect: Rect
        get() = Rect(
            (cropRect.left - imageRect.left).toInt().coerceAtLeast(0),
            (cropRect.top - imageRect.top).toInt().coerceAtLeast(0),
            (cropRect.right - imageRect.left).toInt(),
            (cropRect.bottom - imageRect.top).toInt()
        )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), cropRect.top, maskPaint)
        canvas.drawRect(0f, cropRect.bottom, width.toFloat(), height.toFloat(), maskPaint)
        canvas.drawRect(0f, cropRect.top, cropRect.left, cropRect.bottom, maskPaint)
        canvas.drawRect(cropRect.right, cropRect.top, width.toFloat(), cropRect.bottom, maskPaint)
        canvas.drawRect(cropRect, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 0 left, 1 top, 2 right, 3 bottom: the edge nearest to the finger
                val distances = floatArrayOf(Math.abs(x - cropRect.left), Math.abs(y - cropRect.top), Math.abs(x - cropRect.right), Math.abs(y - cropRect.bottom))
                dragEdge = distances.indices.minByOrNull { distances[it] } ?: -1
            }
            MotionEvent.ACTION_MOVE -> {
                when (dragEdge) {
                    0 -> cropRect.left = x.coerceIn(imageRect.left, cropRect.right - minSize)
                    1 -> cropRect.top = y.coerceIn(imageRect.top, cropRect.bottom - minSize)
                    2 -> cropRect.right = x.coerceIn(cropRect.left + minSize, imageRect.right)
                    3 -> cropRect.bottom = y.coerceIn(cropRect.top + minSize, imageRect.bottom)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragEdge = -1
        }
        return true
    }
}
