/*
 * Shows a picture with a paintable mask on top and turns that mask into a black-and-white image at
 * the picture's size. imageView draws the picture with FIT_CENTER, and its imageMatrix maps
 * picture pixels to view pixels. maskView sits over it, records strokes into a bitmap the size of
 * the view, and clips them to the picture area that pictureBounds derives from that matrix. The
 * container holds the brush state that MaskView reads. It also holds hasMask, which
 * updateMaskState changes and reports to the listener only when the value flips.
 */
package com.torrator.qingyan.aiimage

import aiedit.MaskStateListener
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * The picture of the AI erase page with the doodle mask the user paints over it. The paint brush
 * marks what is to be erased, the eraser takes marks away; the brush width follows the size slider
 * (in dp), and while the slider is held a circle of that size shows in the middle. redo() wipes the
 * mask. getModifyReferenceBitmap() gives the mask at the picture's own size (white marks on black),
 * getPhotoViewRatio() the picture's aspect ratio ("w:h", reduced).
 */
class AIEditContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * FIT_CENTER scales the whole picture into the view and centres it, which can leave empty
     * bands beside it or above it. The image matrix holds that scale and offset.
     */
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val maskView = MaskView(context)
    private var maskStateListener: MaskStateListener? = null
    private var hasMask = false
    private var eraserMode = false
    /**
     * Starts at 30 dp, the slider's starting value.
     */
    private var brushWidthPx = dp(30)
    private var showBrushPreview = false

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added second, so the mask draws over the picture and receives touches first.
        addView(maskView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setDrawImage(url: String?) {
        // Marks made on the previous picture are wiped first; the listener hears of it only if
        // there were marks.
        redo()
        if (url.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
            return
        }
        Glide.with(this).load(url).into(imageView)
    }

    fun setMaskStateListener(listener: MaskStateListener?) {
        maskStateListener = listener
    }

    fun setEraserMode(eraser: Boolean) {
        eraserMode = eraser
    }

    fun setPaintWidth(progress: Int) {
        // Progress 0 is raised to 1 dp. At a density of 3, progress 30 gives a 90-pixel brush.
        brushWidthPx = dp(progress.coerceAtLeast(1))
        showBrushPreview = true
        maskView.invalidate()
    }

    fun onSliderTouchEnd() {
        showBrushPreview = false
        maskView.invalidate()
    }

    /** Wipes every mark. */
    fun redo() {
        maskView.clear()
        updateMaskState(false)
    }

    fun getModifyReferenceBitmap(): Bitmap? {
        val drawable = imageView.drawable ?: return null
        val mask = maskView.bitmap ?: return null
        // Null when no picture is set, the mask view has no size yet, there are no marks, or the
        // drawable has no intrinsic size.
        if (!hasMask || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return null
        val out = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)
        // View pixels -> picture pixels: the inverse of the ImageView's fit matrix.
        val toPicture = Matrix()
        // Example: a 1000x500 picture in a 500x500 view is scaled by 0.5 and shifted down 125
        // pixels. The inverse maps view point (250, 250) to picture point (500, 250) and doubles
        // the stroke widths.
        imageView.imageMatrix.invert(toPicture)
        canvas.concat(toPicture)
        val white = Paint().apply {
            // SRC_IN keeps each mask pixel's alpha but sets its colour to white, so marks come out
            // white on black whatever colour they were painted in.
            colorFilter = android.graphics.PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(mask, 0f, 0f, white)
        return out
    }

    fun getPhotoViewRatio(): String {
        val drawable = imageView.drawable ?: return ""
        val w = drawable.intrinsicWidth
        val h = drawable.intrinsicHeight
        if (w <= 0 || h <= 0) return ""
        // Euclid's algorithm: 1920x1080 has the divisor 120, giving "16:9". The result is empty
        // when no picture is set.
        val g = gcd(w, h)
        return "${w / g}:${h / g}"
    }

    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

    private fun updateMaskState(nowHasMask: Boolean) {
        if (hasMask != nowHasMask) {
            hasMask = nowHasMask
            maskStateListener?.onMaskChanged(nowHasMask)
        }
    }

    private fun dp(value: Int): Float = value * resources.displayMetrics.density

    /** Picture area of the view, where marks may go. */
    private fun pictureBounds(): RectF? {
        val drawable = imageView.drawable ?: return null
        val rect = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        // Maps the picture's own rectangle through the fit matrix, which gives its on-screen
        // rectangle without the empty bands.
        imageView.imageMatrix.mapRect(rect)
        return rect
    }

    private inner class MaskView(context: Context) : View(context) {
        var bitmap: Bitmap? = null
        private var maskCanvas: Canvas? = null
        private val path = Path()
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val maskPaint = Paint().apply { alpha = 128 }
        private val previewPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = 3f
        }

        fun clear() {
            // Before the first layout the bitmap is null, so this only redraws.
            bitmap?.eraseColor(Color.TRANSPARENT)
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            if (w > 0 && h > 0) {
                // A new bitmap is made at each size change, so marks made before a resize are
                // dropped and the mask state goes back to none.
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                maskCanvas = Canvas(bitmap!!)
                updateMaskState(false)
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Marks are kept opaque and shown half transparent, so strokes over strokes look alike.
            bitmap?.let { canvas.drawBitmap(it, 0f, 0f, maskPaint) }
            if (showBrushPreview) {
                canvas.drawCircle(width / 2f, height / 2f, brushWidthPx / 2f, previewPaint)
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Returns false before the view has a size or while no picture is set, so those
            // touches are not consumed.
            val canvas = maskCanvas ?: return false
            val bounds = pictureBounds() ?: return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    path.reset()
                    path.moveTo(event.x, event.y)
                    // The zero-length segment, with the round cap, lets a single tap leave a dot.
                    path.lineTo(event.x, event.y)
                }
                MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    path.reset()
                    // After each stroke, painted or erased, the whole bitmap is scanned, so
                    // erasing every mark sets hasMask back to false.
                    updateMaskState(hasMarks())
                    return true
                }
                else -> return true
            }
            // The whole path since ACTION_DOWN is drawn again on every event. Drawing opaque
            // colour over pixels already painted leaves them unchanged.
            strokePaint.strokeWidth = brushWidthPx
            if (eraserMode) {
                // CLEAR makes the pixels under the stroke fully transparent, which hasMarks counts
                // as empty.
                strokePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            } else {
                strokePaint.xfermode = null
                strokePaint.color = Color.rgb(36, 84, 255)
            }
            canvas.save()
            // The clip keeps strokes out of the bands around the picture.
            canvas.clipRect(bounds)
            canvas.drawPath(path, strokePaint)
            canvas.restore()
            invalidate()
            return true
        }

        private fun hasMarks(): Boolean {
            val b = bitmap ?: return false
            // Reads every pixel, about 1.56 million ints for a 1080x1440 view; any pixel that is
            // not fully transparent counts as a mark.
            val pixels = IntArray(b.width * b.height)
            b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
            return pixels.any { it != 0 }
        }
    }
}
