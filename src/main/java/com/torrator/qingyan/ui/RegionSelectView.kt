package com.torrator.qingyan.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.chat.state.CameraMode

/**
 * The question boxes over the photo on the crop screen (HandleCaptureImageActivity). Boxes come
 * as fractions (0..1) of the photo as taken and are shown on the photo turned by the screen
 * rotation; the user taps a box to pick it (whole-page modes pick several). With no boxes the
 * whole photo is the one box.
 */
class RegionSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var cameraMode: CameraMode = CameraMode.NormalMode

    /** True: the boxes carry no numbers. */
    var doNotShowNumber: Boolean = false

    private var touchChangeListener: ((Boolean) -> Unit)? = null
    private val regions = ArrayList<RectF>()
    private val selected = ArrayList<Boolean>()
    private val imageRect = RectF()
    private var processing = false

    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.WHITE }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f; color = Color.rgb(0x11, 0x5C, 0xF0) }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 36f }

    fun setTouchChangeListener(listener: (Boolean) -> Unit) {
        touchChangeListener = listener
    }

    /**
     * displayWidth x displayHeight is the photo's size on screen (centred in this view);
     * rotation (0, 90, 270) is how far the shown photo is turned from the boxes' photo.
     */
    fun setRegionData(displayWidth: Int, displayHeight: Int, rotation: Int, bitmapWidth: Int, bitmapHeight: Int, regionList: List<RectF>) {
        val left = (width - displayWidth) / 2f
        val top = (height - displayHeight) / 2f
        imageRect.set(left, top, left + displayWidth, top + displayHeight)
        regions.clear()
        selected.clear()
        regionList.forEach { regions.add(turn(it, rotation)) }
        // Whole-page modes start with every box picked, the others with the first one.
        regions.indices.forEach { selected.add(cameraMode.isSelectionMode || it == 0) }
        invalidate()
    }

    /** The picked boxes as fractions (0..1) of the shown photo; the whole photo when there are none. */
    fun getSelectedRegions(): List<RectF> {
        if (regions.isEmpty()) return listOf(RectF(0f, 0f, 1f, 1f))
        return regions.filterIndexed { i, _ -> selected[i] }
    }

    /** While the page is being cut and sent, taps are ignored. */
    fun setProcessing(processing: Boolean) {
        this.processing = processing
    }

    private fun turn(r: RectF, rotation: Int): RectF = when (rotation) {
        90 -> RectF(1 - r.bottom, r.left, 1 - r.top, r.right)
        270 -> RectF(r.top, 1 - r.right, r.bottom, 1 - r.left)
        else -> RectF(r)
    }

    private fun onScreen(r: RectF) = RectF(
        imageRect.left + r.left * imageRect.width(), imageRect.top + r.top * imageRect.height(),
        imageRect.left + r.right * imageRect.width(), imageRect.top + r.bottom * imageRect.height()
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        regions.forEachIndexed { i, r ->
            val box = onScreen(r)
            canvas.drawRect(box, if (selected[i]) selectedPaint else boxPaint)
            if (!doNotShowNumber) canvas.drawText((i + 1).toString(), box.left + 8f, box.top + 40f, numberPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (processing) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchChangeListener?.invoke(true)
            MotionEvent.ACTION_UP -> {
                touchChangeListener?.invoke(false)
                val index = regions.indexOfFirst { onScreen(it).contains(event.x, event.y) }
                if (index >= 0) {
                    if (cameraMode.isSelectionMode) {
                        selected[index] = !selected[index]
                    } else {
                        selected.indices.forEach { selected[it] = it == index }
                    }
                    invalidate()
                }
            }
            MotionEvent.ACTION_CANCEL -> touchChangeListener?.invoke(false)
        }
        return true
    }
}
