/*
 * Caches web resources requested by a WebView on local disk and reports or clears that cache.
 * interceptRequest is the entry point: with no network it returns null; image URLs are fetched
 * through Glide and streamed back; other URLs are served from a file named by the URL's MD5 hash,
 * downloaded first with OkHttp if no finished copy exists. The "webCache" directory under the app
 * cache dir holds these files, and computeCacheSizeMb and clearWebCache work on it. The helper
 * extensions build those hashed file names.
 */
package to

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.logging.Logger
import app.util.NetworkUtils
import app.util3.HttpClientManager
import app.util3.Analytics
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.Request

object WebResourceCache {

    /**
     * Receives the result of reportCacheSize on the main dispatcher.
     */
    interface CacheSizeCallback {
        fun onCacheSize(sizeMb: Double)
    }

    /**
     * The size is computed on the IO dispatcher inside computeCacheSizeMb, and the callback then
     * runs back on Main.
     */
    fun reportCacheSize(context: Context, callback: CacheSizeCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            val size = computeCacheSizeMb(context)
            callback.onCacheSize(size)
        }
    }

    /**
     * Only cacheDir/webCache is measured, not the filesDir copy that clearWebCache also deletes.
     * For example, 3,145,728 bytes gives 3.0.
     */
    suspend fun computeCacheSizeMb(context: Context): Double = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "webCache")
        val totalBytes = computeDirSize(cacheDir)
        totalBytes / (1024.0 * 1024.0) // MB
    }

    /**
     * A plain or missing file adds its length (0 when missing); a directory adds the sizes of its
     * children recursively, and one that cannot be listed counts as 0.
     */
    suspend fun computeDirSize(file: File): Long = withContext(Dispatchers.IO) {
        if (!file.isDirectory) return@withContext file.length()
        file.listFiles()?.sumOf { computeDirSize(it) } ?: 0L
    }
    /**
     * BigInteger drops leading zero bytes, so the hex is left-padded back to two characters per
     * byte: bytes 00 0f give "f", which becomes "000f".
     */
    fun ByteArray.toHexString(): String {
        val bigInt = BigInteger(1, this)
        var hex = bigInt.toString(16)
        val desiredLength = this.size * 2
        if (hex.length < desiredLength) {
            hex = String.format("%0${desiredLength - hex.length}d", 0) + hex
        }
        return hex
    }

    fun ByteArray.md5(): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
        return digest.digest(this)
    }

    fun String.toUtf8Bytes(): ByteArray {
        return this.toByteArray(Charsets.UTF_8)
    }

    /**
     * Both webCache directories are deleted one after the other before the callback runs on the
     * main dispatcher.
     */
    fun clearWebCache(context: Context, callback: () -> Unit) {
        val cacheDir = File(context.cacheDir, "webCache")
        val filesDir = File(context.filesDir, "webCache")
        CoroutineScope(Dispatchers.Main).launch {
            deleteCacheFile(cacheDir)
            deleteCacheFile(filesDir)
            callback()
        }
    }

    /**
     * Deletes depth-first, so children go before their parent, because File.delete does not remove
     * a directory that still has entries.
     */
    suspend fun deleteCacheFile(file: File) {
        withContext(Dispatchers.IO) {
            if (!file.exists()) return@withContext
            if (!file.isDirectory) {
                file.delete()
                return@withContext
            }
            val dirFiles = file.listFiles()
            if (dirFiles == null) {
                file.delete()
                return@withContext
            }
            for (dirFile in dirFiles) {
                deleteCacheFile(dirFile)
            }
            file.delete()
        }
    }


    /**
     * Returning null lets the WebView load the resource itself. This happens when offline, when a
     * download or image fetch fails, or when no finished cache file exists. The Glide get() call
     * and runBlocking both block the calling thread until the network work ends.
     */
    fun interceptRequest(context: Context, request: WebResourceRequest,path:String): WebResourceResponse? {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return null
        }
        val requestUrlString = request.url.toString()

        val mimeType = getMimeType(requestUrlString)
        var responseType = mimeType

        // Images are handled entirely by Glide's own disk cache and never touch the webCache
        // files.
        if (request.isImageRequest()) {

            try {
                val cacheFile = Glide.with(context)
                    .download(requestUrlString)
                    .submit()
                    .get()

                val response = WebResourceResponse(
                    mimeType,
                    "UTF-8",
                    (FileInputStream(cacheFile))
                )
                val responseHeaders: MutableMap<String, String> = HashMap()
                // Lets pages from any origin read the returned bytes.
                responseHeaders["access-control-allow-origin"] = "*"

                response.responseHeaders=responseHeaders
                return response
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        // Files are grouped under cacheDir/webCache/<appVersionCode>/<first segment of path>.
        val cacheDirAtDiskFile = context?.let {
            getFirstPathSegment(path)?.let { segment ->
                getCachePath(
                    it,
                    segment
                )
            }
        }
        // The "success-" prefix marks a complete download. An existing one is served without any
        // network request.
        val downloadSuccessCacheFile =
            File(cacheDirAtDiskFile + File.separator + "success-" +requestUrlString.toUtf8Bytes().md5().toHexString() )

        if (!(downloadSuccessCacheFile.exists() && downloadSuccessCacheFile.isFile)) {

            // The download is written to the unprefixed name first and renamed only after the
            // whole body is copied, so a half-written file is never served as complete.
            val downloadFile =
                File(cacheDirAtDiskFile + File.separator +requestUrlString.toUtf8Bytes().md5().toHexString() )

            if (!downloadFile.parentFile.exists()) {
                try {
                    downloadFile.parentFile.mkdirs()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            if (!downloadFile.exists()) {
                try {
                    downloadFile.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            runBlocking {
                try {
                    // 没有就进行网络请求
                    val client = HttpClientManager.getClient()
                    // The WebView's own request headers are forwarded unchanged to the OkHttp
                    // request.
                    val headers: MutableMap<String, String> = request.requestHeaders
                    // 创建一个 Headers.Builder
                    val headersBuilder = Headers.Builder()

                    // 遍历请求头并添加到 Headers.Builder 中
                    for ((key, value) in headers) {
                        headersBuilder.add(key, value)
                    }

                    val headersWebvew = headersBuilder.build()
                    val request = Request.Builder().url(requestUrlString).headers(headersWebvew).build()

                    val response = try {
                        client.newCall(request).execute()
                    } catch (ex: Exception) {
                            downloadFile.deleteOnExit()
                            downloadSuccessCacheFile.deleteOnExit()

                        // 处理异常
                        null
                    }
                    if (response != null && response.isSuccessful) {
                        response.body?.let { responseBodySource ->

                                val mediaType =
                                    response.header("Content-Type", mimeType)
                                // A fresh download uses the server's Content-Type. On a cache hit,
                                // responseType stays the type guessed from the URL extension.
                                responseType = mediaType.toString()
                                responseBodySource.byteStream().use { byteStream ->
                                    val outputStream =
                                        FileOutputStream(downloadFile)
                                    outputStream.use { outputStream ->
                                        val buffer = ByteArray(4096)
                                        var bytesRead: Int
                                        while (byteStream.read(buffer).also { bytesRead = it } != -1) {
                                            outputStream.write(buffer, 0, bytesRead)
                                        }
                                    }
                                    // Runs after the output stream's use block has closed the
                                    // file.
                                    downloadFile.renameTo(downloadSuccessCacheFile)
                                }

                        }
                    } else {
                        // A failed status leaves no success file, so the method falls through and
                        // returns null.
                        response?.close()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.d("WebUtil", "cacheResourceRequest: $e")

                    downloadFile.deleteOnExit()
                    downloadSuccessCacheFile.deleteOnExit()
                }
            }

        }
        // Reached both on a cache hit and right after a download that was renamed successfully.
        if (downloadSuccessCacheFile.exists() && downloadSuccessCacheFile.isFile) {
            try {

                val fis = FileInputStream(downloadSuccessCacheFile)
                val response = WebResourceResponse(
                    responseType,
                    "UTF-8",
                    fis
                )

                val responseHeaders: MutableMap<String, String> = HashMap()
                responseHeaders["access-control-allow-origin"] = "*"
                response.responseHeaders=responseHeaders

                return response

            } catch (e: Exception) {
                Logger.e(
                    "CacheFile",
                    "File not found when trying to open input stream",
                    e
                )
            }
        }
        return null
    }

    /**
     * Splitting "/app/index.html" gives "", "app", "index.html", so "app" is returned. The path
     * must yield at least two parts.
     */
    fun getFirstPathSegment(url: String): String? {
        val parts = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        Logger.d("lyl", "getLastPart: " + parts[1])
        return parts[1]
    }

    fun getMimeType(url: String): String {
        return try {
            val fileExtension = url.substringAfterLast("/").substringBefore("?").substringAfterLast(".")
            if (fileExtension.isBlank() || fileExtension == "null") "*/*" else if(fileExtension == "json") "application/json"
            else MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileExtension) ?: "*/*"
        } catch (e: Exception) {
            e.printStackTrace()
            "*/*"
        }
    }

    /**
     * The app version code is part of the path, so files cached under one version are not read
     * under another.
     */
    fun getCachePath(context: Context, urlPath: String): String {
        return context.cacheDir.absolutePath + "/" + "webCache" +
                "/" + Analytics.getInstance().appVersionCode + "/" + urlPath
    }

    fun WebResourceRequest.isImageRequest(): Boolean {
        val requestUrl = url.toString()
        val extension = MimeTypeMap.getFileExtensionFromUrl(requestUrl)
        // The comparison is case-sensitive, so an extension such as "PNG" is not in this list and
        // goes through the non-image path.
        return extension in listOf("ico", "bmp", "gif", "jpeg", "jpg", "png", "svg", "webp")
    }
}
