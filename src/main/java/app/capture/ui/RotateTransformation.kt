/*
 * A Glide bitmap transformation that rotates each loaded image by a fixed angle in degrees.
 */
package app.capture.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * 用 GLide 加载图片，然后转换
 */
class RotateTransformation(private val angle: Float) : BitmapTransformation() {

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val matrix = Matrix().apply {
            postRotate(angle)
        }

        // The whole source is copied through the matrix with filtering on. For example, a
        // 90-degree rotation of a 400x300 bitmap yields a 300x400 result.
        return Bitmap.createBitmap(
            toTransform,
            0,
            0,
            toTransform.width,
            toTransform.height,
            matrix,
            true
        )
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Putting the angle in the key keeps cached results for different angles apart; for
        // example, 90f writes the text rotate90.0.
        messageDigest.update("rotate$angle".toByteArray())
    }
}
