package util

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Tells the image formats the question camera does not take (GIF, TIFF) by the content's own
 * type, whatever the file name says.
 */
object ImageTypeChecker {

    fun isUnsupportedImage(context: Context, uri: Uri): Boolean {
        val mime = context.contentResolver.getType(uri) ?: try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeStream(input, null, options)
                options.outMimeType
            }
        } catch (e: Exception) {
            null
        }
        return mime == "image/gif" || mime == "image/tiff"
    }
}
