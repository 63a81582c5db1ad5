/*
 * A Glide bitmap transformation that draws the source image on a rounded rectangle in the border
 * color. The bitmap grows by the border width on every side. The cache key encodes all three
 * settings, so changed values do not reuse cached output.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class RoundedBorderTransformation(
    val cornerRadius: Int,
    val borderWidth: Int,
    val borderColor: Int
) : BitmapTransformation() {

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // outWidth and outHeight are ignored: a 100x80 source with borderWidth 4 gives a 108x88
        // result.
        val width = toTransform.width + borderWidth * 2
        val height = toTransform.height + borderWidth * 2
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // Only the border rectangle is rounded; the image is drawn unclipped, so its own corners
        // stay square inside the border.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = borderColor
            style = Paint.Style.FILL
        }

        // 1. 绘制外圈边框（圆角）
        canvas.drawRoundRect(
            0f, 0f,
            result.width.toFloat(), result.height.toFloat(),
            cornerRadius.toFloat(), cornerRadius.toFloat(),
            paint
        )

        // 2. 绘制原始图片到边框中心
        canvas.drawBitmap(toTransform, borderWidth.toFloat(), borderWidth.toFloat(), null)

        return result
    }

    /**
     * Instances with the same radius, width and color write the same bytes, e.g. "border:8:2:-1"
     * for opaque white, whose ARGB Int value is -1.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("border:$cornerRadius:$borderWidth:$borderColor".toByteArray())
    }
}
