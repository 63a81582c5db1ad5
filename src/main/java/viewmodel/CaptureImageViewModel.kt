package viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.state.HandleImageState
import app.chat.state.ImageToTextState
import app.logging.Logger
import app.util3.AppContext
import app.util3.FileUploader
import app.util3.ImageSaver
import app.util3.ImageUtils
import cameramode.ImageTypeChecker
import com.torrator.qingyan.bean.haipai.ImageToTextData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.LiveCallDataSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The crop screen's work (HandleCaptureImageActivity): cropping the selected boxes out of the
 * shown photo, uploading crops or the whole photo (productivity-api/file/chat_upload through
 * FileUploader) and turning a crop into text (edu-api/tool/image2text).
 * Regions are fractions (0..1) of the shown bitmap, as RegionSelectView gives them; the shown
 * bitmap is the photo turned by rotation, so crops are turned back by -rotation.
 */
class CaptureImageViewModel : ViewModel() {

    private val imageType = MutableSharedFlow<ImageTypeChecker>()
    private val handleImage = MutableSharedFlow<HandleImageState>()
    private val imageToText = MutableSharedFlow<ImageToTextState>()

    fun imageTypeState(): SharedFlow<ImageTypeChecker> = imageType

    fun handleImageState(): SharedFlow<HandleImageState> = handleImage

    fun imageToTextState(): SharedFlow<ImageToTextState> = imageToText

    /** The selected boxes (their bounding box) cut out of bitmap and saved; null when nothing to cut. */
    fun cropAndSave(context: Context, bitmap: Bitmap?, regions: List<RectF>, rotation: Int): Uri? {
        val crop = crop(bitmap, union(regions), rotation) ?: return null
        return ImageSaver.saveBitmap(context, crop)
    }

    /** Turns the crop at uri into text: ImageToTextStart, then Success(data) or Failed. */
    fun uploadImage(context: Context, uri: Uri, source: String) {
        viewModelScope.launch {
            imageToText.emit(ImageToTextState.ImageToTextStart)
            val base64 = withContext(Dispatchers.IO) { ImageUtils.encodeBitmapFromUriToBase64(context, uri) }
            if (base64 == null) {
                imageToText.emit(ImageToTextState.ImageToTextFailed("encodeBitmapFromUriToBase64 error", -1))
                return@launch
            }
            LiveCallDataSource.image2text("data:image/jpeg;base64,$base64", source,
                object : AMRetrofitCallback<ImageToTextData>() {
                    override fun success(data: ImageToTextData) {
                        viewModelScope.launch {
                            imageToText.emit(
                                if (data.text == null) ImageToTextState.ImageToTextFailed("image2text error text is null", -1)
                                else ImageToTextState.ImageToTextSuccess(data)
                            )
                        }
                    }

                    override fun failed(errorCode: Int, errorMsg: String?) {
                        viewModelScope.launch { imageToText.emit(ImageToTextState.ImageToTextFailed(errorMsg.toString(), errorCode)) }
                    }
                })
        }
    }

    /** Uploads the whole photo: Uploading, then Success(its URL) or Failed. */
    fun handleImage(uri: Uri?, agentId: String) {
        viewModelScope.launch {
            imageType.emit(ImageTypeChecker.Uploading)
            val url = withContext(Dispatchers.IO) {
                val file = uri?.let { copyToCache(AppContext.getInstance().getContext(), it) }
                file?.let { FileUploader.uploadFile(it, agentId) }
            }
            imageType.emit(if (url.isNullOrEmpty()) ImageTypeChecker.Failed else ImageTypeChecker.Success(url))
        }
    }

    /**
     * Uploads each selected box cut out of bitmap, then the page snapshot when there is one:
     * HandleImageStart, then Success(the URLs in that order) or Failed when any upload fails.
     */
    fun handleCrop(context: Context, bitmap: Bitmap?, regions: List<RectF>, agentId: String, snapshot: Bitmap?, rotation: Int) {
        viewModelScope.launch {
            handleImage.emit(HandleImageState.HandleImageStart)
            val urls = withContext(Dispatchers.IO) {
                val images = regions.map { crop(bitmap, it, rotation) } + listOfNotNull(snapshot)
                val result = ArrayList<String>()
                for (image in images) {
                    val uri = image?.let { ImageSaver.saveBitmap(context, it) } ?: return@withContext null
                    result.add(FileUploader.uploadFile(File(uri.path!!), agentId) ?: return@withContext null)
                }
                result
            }
            if (urls.isNullOrEmpty()) {
                Logger.warn("CaptureImageViewModel", "handleCrop failed")
                handleImage.emit(HandleImageState.HandleImageFailed)
            } else {
                handleImage.emit(HandleImageState.HandleImageSuccess(urls))
            }
        }
    }

    /** What the view shows, drawn into a bitmap of its size. */
    fun captureViewBitmap(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun union(regions: List<RectF>): RectF? {
        if (regions.isEmpty()) return null
        val rect = RectF(regions[0])
        regions.forEach { rect.union(it) }
        return rect
    }

    private fun crop(bitmap: Bitmap?, region: RectF?, rotation: Int): Bitmap? {
        if (bitmap == null || region == null) return null
        val left = (region.left.coerceIn(0f, 1f) * bitmap.width).toInt()
        val top = (region.top.coerceIn(0f, 1f) * bitmap.height).toInt()
        val width = ((region.right.coerceIn(0f, 1f) * bitmap.width).toInt() - left).coerceAtMost(bitmap.width - left)
        val height = ((region.bottom.coerceIn(0f, 1f) * bitmap.height).toInt() - top).coerceAtMost(bitmap.height - top)
        if (width <= 0 || height <= 0) return null
        val matrix = Matrix().apply { postRotate(-rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, left, top, width, height, matrix, true)
    }

    private fun copyToCache(context: Context, uri: Uri): File? = try {
        val file = File(File(context.cacheDir, "crop").apply { mkdirs() }, "${System.currentTimeMillis()}origin.jpg")
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        file
    } catch (e: Exception) {
        Logger.warn("CaptureImageViewModel", "copy image failed", e)
        null
    }
}
