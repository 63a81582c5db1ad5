package app.util3

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File

/**
 * Saves a bitmap as a JPEG in the app's cache (a new file each time): its file uri, or null when
 * it could not be written.
 */
object ImageSaver {

    @JvmStatic
    fun saveBitmap(context: Context, bitmap: Bitmap): Uri? {
        val dir = File(context.cacheDir, "crop").apply { mkdirs() }
        val file = File(dir, "${System.currentTimeMillis()}crop.jpg")
        return if (ImageUtils.saveBitmap(bitmap, file)) Uri.fromFile(file) else null
    }
}
