package storage

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * The file a camera shot is written to (one per app, in the cache; each shot replaces the last).
 */
class OutputFileHelper private constructor(private val dir: File) {

    fun outputFile(): File {
        dir.mkdirs()
        return File(dir, "capture.jpg")
    }

    fun outputFileUri(context: Context): Uri = Uri.fromFile(outputFile())

    companion object {
        @Volatile
        private var shared: OutputFileHelper? = null

        fun instance(context: Context): OutputFileHelper =
            shared ?: synchronized(this) {
                shared ?: OutputFileHelper(File(context.cacheDir, "camera")).also { shared = it }
            }
    }
}
