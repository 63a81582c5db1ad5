package app.util3

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Saves a bitmap as a JPEG in the app's cache (a new file each time): its file uri, or null when
 * it could not be written.
 */
object ImageSaver {

    @JvmStatic
    fun saveBitmap(context: Context, bitmap: Bitmap): Uri? {
        val dir = File(context.cacheDir, "crop").apply { mkdirs() }
        val file = File(dir, "${System.currentTimeMillis()}crop.jpg")
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            Uri.fromFile(file)
        } catch (e: Exception) {
            null
        }
    }
}
