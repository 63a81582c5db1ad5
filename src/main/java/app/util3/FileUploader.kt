/*
 * Uploads files as multipart form posts to one chat-upload endpoint, each request carrying the
 * file part, an assistant_id and from=chat, with a bearer token read from AppConfig at request
 * time. compressAndUpload and uploadPng run a blocking execute on the IO dispatcher and hand the
 * open Response back to the caller; uploadFile retries a blocking call, while uploadFileWithRetry
 * retries through enqueueUpload, which bridges OkHttp's callback into a cancellable suspension.
 * The retrying variants parse the body into UploadResponseData and return its file_url, or null
 * after three failed attempts.
 */
package app.util3

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.webkit.MimeTypeMap
import app.util3.FileUtils
import com.torrator.qingyan.bean.UploadResponseData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import app.logging.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object FileUploader {

    /**
     * Built once when the object is first used; the path is appended with no separator, so it is
     * only well formed when baseUrl ends with a slash.
     */
    @JvmField
    val uploadUrl: String = AppConfig.getConfig().baseUrl +
            "productivity-api/file/chat_upload"

    // ============================================================
    // 公共接口
    // ============================================================

    /**
     * 获取上传地址
     */
    @JvmStatic
    fun getUploadUrl(): String = uploadUrl

    /**
     * 异步请求并等待响应（协程版 Call.enqueue）
     */
    suspend fun enqueueUpload(call: Call): Response = suspendCancellableCoroutine { cont ->
        call.enqueue(object : Callback {
            // Once the coroutine is cancelled the failure, including the one call.cancel()
            // triggers, is dropped rather than resumed.
            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCancelled) {
                    cont.resumeWithException(e)
                }
            }

            // The response is resumed as is; the caller owns it and must close it.
            override fun onResponse(call: Call, response: Response) {
                cont.resume(response)
            }
        })
        // Cancelling the waiting coroutine cancels the HTTP call too, so no request keeps running
        // after its caller is gone.
        cont.invokeOnCancellation { call.cancel() }
    }

    /**
     * 复杂上传：带 Exif 旋转 + 压缩逻辑
     */
    suspend fun compressAndUpload(activity: Activity, file: File, maxSize: Long, uri: Uri): Response? =
        withContext(Dispatchers.IO) {
            // Returns null when the file cannot be decoded as a bitmap, before any request is
            // built.
            var bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return@withContext null
            // Files at or above maxSize are re-encoded as JPEG; smaller ones are sent byte for
            // byte with their own type and name.
            val reencoded = file.length() >= maxSize
            val finalBytes: ByteArray = if (file.length() < maxSize) {
                ImageCompressor.fileToBytes(file)
            } else {
                try {
                    // Rotates by the Exif orientation before re-encoding; if Exif cannot be read
                    // the unrotated bitmap is used.
                    bitmap = ImageCompressor.rotateBitmap(
                        bitmap,
                        ExifInterface(file.absolutePath)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                    )
                } catch (ex: IOException) {
                    Logger.e("UploadUtilKt", "failed to init ExifInterface.", ex)
                }
                var quality = 100
                val format = Bitmap.CompressFormat.JPEG
                val baos = ByteArrayOutputStream()
                bitmap.compress(format, quality, baos)
                try {
                    // Quality drops by 10 from 100 until the output fits or reaches 0: with
                    // maxSize 500000 and outputs of 900000 at 100, 600000 at 90 and 450000 at 80,
                    // it stops at 80. At 0 the loop ends even when the bytes still exceed maxSize.
                    while (baos.toByteArray().size > maxSize && quality > 0) {
                        baos.reset()
                        quality -= 10
                        bitmap.compress(format, quality, baos)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.e("UploadUtilKt", "failed to compressImage.", e)
                } finally {
                    // The bitmap is recycled here, so it must not be used after this block;
                    // baos.toByteArray still works after close.
                    if (!bitmap.isRecycled) bitmap.recycle()
                    baos.close()
                }
                baos.toByteArray()
            }
            val client = HttpUtils.getClient()
            // A re-encoded body is always JPEG; otherwise the content resolver's type for uri is
            // tried first, then the type guessed from the path's extension.
            var contentType = if (reencoded) "image/jpeg" else activity.contentResolver.getType(uri)
            if (contentType == null) {
                val ext = MimeTypeMap.getFileExtensionFromUrl(uri.path)
                contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase(Locale.getDefault()))
            }
            // If no type was found the body is sent without a media type.
            val body = finalBytes.toRequestBody(contentType?.toMediaType())
            val requestBodyMultipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", if (reencoded) file.nameWithoutExtension + ".jpg" else file.name, body)
                .addFormDataPart("assistant_id", "65a232c082ff90a2ad2f15e2")
                .addFormDataPart("from", "chat")
                .build()
            val headers = mapOf("authorization" to "Bearer ${AppConfig.getConfig().getAccessToken(AppContext.getInstance().getContext())}")
            val request: Request = Request.Builder()
                .url(getUploadUrl())
                .post(requestBodyMultipart)
                .headers(headers.toHeaders())
                .build()
            // Blocking execute on the IO dispatcher; HTTP error statuses come back as a Response,
            // not thrown, while network failures propagate as IOException.
            client.newCall(request).execute()
        }

    /**
     * 简单上传单个 png 文件
     */
    suspend fun uploadPng(file: File): Response? = withContext(Dispatchers.IO) {
        val client = HttpUtils.getClient()
        val bytes = FileUtils.readBytes(FileInputStream(file))
        // The body is labelled image/png whatever the file holds, and a failure is not retried;
        // the caller gets and must close the Response.
        val body = bytes.toRequestBody("image/png".toMediaType())
        val requestBodyMultipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, body)
            .addFormDataPart("assistant_id", "65a232c082ff90a2ad2f15e2")
            .addFormDataPart("from", "chat")
            .build()
        val headers = mapOf("authorization" to "Bearer ${AppConfig.getConfig().getAccessToken(AppContext.getInstance().getContext())}")
        val request = Request.Builder()
            .url(getUploadUrl())
            .post(requestBodyMultipart)
            .headers(headers.toHeaders())
            .build()
        client.newCall(request).execute()
    }

    /**
     * 纯同步请求，最多尝试3次
     *
     * @param file 文件
     * @param assistantId 智能体ID
     * @return 文件URL，失败返回null
     */
    fun uploadFile(file: File, assistantId: String): String? {
        // Three attempts with no pause between them; any non-success status, empty body, non-zero
        // status or missing result falls through to the next attempt.
        for (attempt in 0 until 3) {
            try {
                val client = HttpUtils.getClient()
                val bytes = FileUtils.readBytes(FileInputStream(file))
                val body = bytes.toRequestBody("image/jpeg".toMediaType())
                val requestBodyMultipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, body)
                    .addFormDataPart("assistant_id", assistantId)
                    .addFormDataPart("from", "chat")
                    .build()
                val headers = mapOf("authorization" to "Bearer ${AppConfig.getConfig().getAccessToken(AppContext.getInstance().getContext())}")
                val request = Request.Builder()
                    .url(getUploadUrl())
                    .post(requestBodyMultipart)
                    .headers(headers.toHeaders())
                    .build()
                val response = client.newCall(request).execute()
                // Failed responses are closed here; successful ones are closed by reading the body
                // with string().
                if (!response.isSuccessful) response.close()
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string()
                    if (!bodyStr.isNullOrEmpty()) {
                        Logger.d("UploadUtilKt", bodyStr)
                        val data: UploadResponseData? = JsonUtils.fromJson(bodyStr, UploadResponseData::class.java)
                        val result = data?.result
                        // Only status 0 with a non-null result counts; then result.file_url is
                        // returned without further attempts.
                        if (data != null && data.status == 0 && result != null) {
                            return result.file_url
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                // Every exception is logged with its attempt index and the loop moves on, so
                // callers only see null after the third failure.
                Logger.e("UploadUtilKt", "Upload timeout on attempt=$attempt", e)
            } catch (e: IOException) {
                Logger.e("UploadUtilKt", "Upload IO error on attempt=$attempt", e)
            } catch (e: Exception) {
                Logger.e("UploadUtilKt", "Unexpected error on attempt=$attempt", e)
            }
        }
        return null
    }

    /**
     * 协程版上传文件，最多尝试3次
     *
     * @param file 文件
     * @param assistantId 智能体ID
     * @return 文件URL，失败返回null
     */
    suspend fun uploadFileWithRetry(file: File, assistantId: String): String? {
        // Same flow as uploadFile, but each attempt suspends on enqueueUpload instead of blocking
        // a thread.
        for (attempt in 0 until 3) {
            try {
                val client = HttpUtils.getClient()
                val bytes = FileUtils.readBytes(FileInputStream(file))
                val body = bytes.toRequestBody("image/jpeg".toMediaType())
                val requestBodyMultipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, body)
                    .addFormDataPart("assistant_id", assistantId)
                    .addFormDataPart("from", "chat")
                    .build()
                val headers = mapOf("authorization" to "Bearer ${AppConfig.getConfig().getAccessToken(AppContext.getInstance().getContext())}")
                val request = Request.Builder()
                    .url(getUploadUrl())
                    .post(requestBodyMultipart)
                    .headers(headers.toHeaders())
                    .build()
                val response = enqueueUpload(client.newCall(request))
                if (!response.isSuccessful) response.close()
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string()
                    if (!bodyStr.isNullOrEmpty()) {
                        Logger.d("UploadUtilKt", bodyStr)
                        val data: UploadResponseData? = JsonUtils.fromJson(bodyStr, UploadResponseData::class.java)
                        val result = data?.result
                        if (data?.status == 0 && result != null) {
                            return result.file_url
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                Logger.e("UploadUtilKt", "Upload timeout on attempt=$attempt", e)
            } catch (e: IOException) {
                Logger.e("UploadUtilKt", "Upload IO error on attempt=$attempt", e)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the retry loop stops instead of treating it as an
                // ordinary error and trying again.
                throw e
            } catch (e: Exception) {
                Logger.e("UploadUtilKt", "Unexpected error on attempt=$attempt", e)
            }
        }
        return null
    }
}
