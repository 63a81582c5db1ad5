/*
 * Drives a CameraX capture screen and the question recognition of its photos. The screen passes
 * each CameraUiState to bindCamera. A NOT_READY state loads the camera provider, which republishes
 * the state as READY, and a READY state binds the capture and preview use cases to the lifecycle.
 * switchCamera flips the lens and goes back to NOT_READY, so the same loop rebinds. capturePhoto
 * publishes CaptureState values, and ocrQuestion sends an image to the split call and publishes
 * OcrState values, from which the screen-facing flows near the end are derived.
 */
package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrator.qingyan.bean.OnceCaptureOutputData
import com.torrator.qingyan.bean.OneQuestionOutputData
import com.torrator.qingyan.bean.QuestionPositionData
import com.torrator.qingyan.network.AMServerException
import com.torrator.qingyan.network.awaitWithAMCallback
import com.torrator.qingyan.network.datasource.LiveCallDataSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.logging.Logger
import app.chat.state.CameraMode
import state.CameraStatus
import state.CameraUiState
import state.CaptureState
import state.FlashState
import app.chat.state.HandlePicOrientationState
import app.chat.state.MergeBitmapAndUploadState
import app.chat.state.OcrState
import state.Selected
import state.ZoomEvent
import storage.OutputFileHelper
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.FileUploader
import app.util3.ImageUtils

/**
 * 自定义相机页 ViewModel
 */
class CustomCameraViewModel : ViewModel() {

    /**
     * Assigned only when loadCameraProvider's await completes; startPreview returns early with a
     * warning until then.
     */
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Null until startPreview binds; isFlashSupported returns false and zoom and focus calls do
     * nothing while it is null.
     */
    private var camera: Camera? = null

    /**
     * Last value given to setTargetRotation, kept so getTargetRotation can report what
     * imageCapture was told.
     */
    private var rotation = 0
    /**
     * Set only through setOrientation; ocrQuestion uses its own orientation argument instead of
     * this field.
     */
    private var orientation = 0
    private var flashEnabled = false

    private val outputFileHelper: OutputFileHelper =
        OutputFileHelper.instance(AppContext.getInstance().applicationContext)

    /**
     * "multi" until a recognition succeeds, then replaced by that response's photo_type.
     */
    private var mode : String = "multi"

    // 合图Uri
    private val uriListMutable = MutableStateFlow<List<Uri>>(emptyList())
    /**
     * mergeBitmapAndGenerateUrl reads this list and merges only its first two entries.
     */
    private val uriListFlow = uriListMutable as StateFlow<List<Uri>>

    /**
     * Put into the merged upload's output data, not sent with the upload itself.
     */
    private var agentId: String = ""

    // 预览图状态管理
    private val previewUrisMutable = MutableStateFlow<List<OnceCaptureOutputData>>(emptyList())
    private val previewUrisFlow = previewUrisMutable as StateFlow<List<OnceCaptureOutputData>>

    /**
     * One instance is reused across every rebind, so the flash mode and target rotation set on it
     * carry over through switchCamera and startPreview.
     */
    private var imageCapture: ImageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .build()
    /**
     * Its target rotation is fixed here, and no method below changes it, unlike imageCapture.
     */
    private val preview: Preview = Preview.Builder().setTargetRotation(Surface.ROTATION_90).build()

    /**
     * Holds status, lens facing and the available lenses. bindCamera acts on status, so each emit
     * here can lead to a provider load or a rebind.
     */
    private val cameraUiStateMutable = MutableStateFlow(CameraUiState())

    /**
     * Stays Idle until a preview is bound; capturePhoto checks for Capturing to refuse a second
     * shot.
     */
    private val captureStateMutable = MutableStateFlow<CaptureState>(CaptureState.Idle)

    /**
     * Stays Unavailable until startPreview finds a flash unit on the back camera.
     */
    private val flashStateMutable = MutableStateFlow<FlashState>(FlashState.Unavailable)

    /**
     * Latest recognition step, read by loading, questionPosition, tipsEvent and toastEvent. As a
     * StateFlow, it gives a late collector the current value at once and does not re-emit a value
     * equal to the current one.
     */
    private val ocrStateMutable = MutableStateFlow<OcrState>(OcrState.OcrIdle)

    // 选择模式管理
    private val modeStateMutable = MutableStateFlow(Selected(CameraMode.ExMode, false))
    /**
     * ocrQuestion reads the mode from here. It starts at ExMode with the flag false, only emitMode
     * changes it, and emitMode always sets the flag true.
     */
    private val modeStateFlow = modeStateMutable as StateFlow<Selected>

    /**
     * These shared flows have no replay or buffer, so a value emitted while nothing collects is
     * lost. Collectors must be running before the call that emits.
     */
    private val zoomEventMutable = MutableSharedFlow<ZoomEvent>()
    private val zoomEventFlow = zoomEventMutable as SharedFlow<ZoomEvent>

    /**
     * Each mergeBitmapAndGenerateUrl call emits Start here, then exactly one Success or Failed.
     */
    private val mergeBitmapState = MutableSharedFlow<MergeBitmapAndUploadState>()
    private val mergeBitmapFlow = mergeBitmapState as SharedFlow<MergeBitmapAndUploadState>

    /**
     * Each handlePicOrientation call emits Start here, then exactly one Success or Failed; Failed
     * carries the original uri.
     */
    private val picOrientationMutable = MutableSharedFlow<HandlePicOrientationState>()
    private val picOrientationFlow = picOrientationMutable as SharedFlow<HandlePicOrientationState>

    private val cameraUiStateFlow = cameraUiStateMutable as StateFlow<CameraUiState>
    /**
     * Exposed as plain Flow, so callers can neither read a current value nor set one.
     */
    private val captureStateFlow = captureStateMutable as Flow<CaptureState>
    private val flashStateFlow = flashStateMutable as Flow<FlashState>
    private val ocrStateFlow = ocrStateMutable as Flow<OcrState>

    // 单页拍照模式
    private var selectedMode: CameraMode = CameraMode.SglMode

    // 多页拍照模式
    private var lastMode: CameraMode = CameraMode.PzyMode

    /**
     * Starts OFF, is cycled by toggleTorch, and is reset to OFF by every switchCamera.
     */
    private var flashMode = ImageCapture.FLASH_MODE_OFF

    /**
     * Sent with each split request. It takes the response's is_question on success and becomes
     * false after any failure, so each request carries the outcome of the one before.
     */
    private var isQuestion = true

    /**
     * 相机状态观察
     */
    private val cameraStateObserver = Observer<CameraState> { cameraState ->
        onCameraStateChanged(cameraState)
    }

    /**
     * 获取拍照目标旋转角度
     */
    fun getTargetRotation(): Int = rotation

    /**
     * 获取方向
     */
    fun getOrientation(): Int = orientation

    /**
     * 纠正图片方向并发送处理结果
     */
    suspend fun handlePicOrientation(context: Context, uri: Uri) {
        // Three outcomes, each after Start: Success with the original uri when no rotation is
        // needed, Success with a new cache file after rotating, or Failed with the original uri
        // when decoding or saving fails.
        withContext(Dispatchers.IO) {
            picOrientationMutable.emit(HandlePicOrientationState.HandlePicOrientationStart)
            if (ImageUtils.isOrientationFixed(context, uri)) {
                picOrientationMutable.emit(HandlePicOrientationState.HandlePicOrientationSuccess(uri))
                return@withContext
            }
            // Each corrected copy is named with a millisecond timestamp inside
            // cacheDir/split_upload; mkdirs does nothing when the folder already exists.
            val splitDir = File(context.cacheDir, "split_upload")
            splitDir.mkdirs()
            val file = File(splitDir, "${System.currentTimeMillis()}" + "origin.jpg")
            val bitmap = ImageUtils.decodeBitmapWithCorrectOrientation(context, uri)
            if (bitmap == null) {
                Logger.warn("CustomCameraViewModel", "getFixedOrientationPicUri " +
                        "decodeBitmapWithCorrectOrientation bitmap failed, upload file got null")
                picOrientationMutable.emit(HandlePicOrientationState.HandlePicOrientationFailed(uri))
                return@withContext
            }
            if (!ImageUtils.saveBitmap(bitmap, file)) {
                Logger.warn("CustomCameraViewModel", "getFixedOrientationPicUri save bitmap failed, upload file got null")
                picOrientationMutable.emit(HandlePicOrientationState.HandlePicOrientationFailed(uri))
                return@withContext
            }
            picOrientationMutable.emit(HandlePicOrientationState.HandlePicOrientationSuccess(Uri.fromFile(file)))
        }
    }

    /**
     * 把URI纠正
     */
    suspend fun normalizeImageOrientation(context: Context, uri: Uri): Uri =
        withContext(Dispatchers.IO) {
            // Same steps as handlePicOrientation, but it returns a value instead of emitting.
            // Every failure falls back to the uri passed in, so callers always receive a uri to
            // show.
            if (ImageUtils.isOrientationFixed(context, uri)) return@withContext uri
            val splitDir = File(context.cacheDir, "split_upload")
            splitDir.mkdirs()
            val file = File(splitDir, "${System.currentTimeMillis()}" + "origin.jpg")
            val bitmap = ImageUtils.decodeBitmapWithCorrectOrientation(context, uri)
            if (bitmap == null) {
                Logger.warn("CustomCameraViewModel", "getFixedOrientationPicUri " +
                        "decodeBitmapWithCorrectOrientation bitmap failed, upload file got null")
                return@withContext uri
            }
            val saveSuccess = ImageUtils.saveBitmap(bitmap, file)
            if (!saveSuccess) {
                Logger.warn("CustomCameraViewModel", "getFixedOrientationPicUri save bitmap failed, upload file got null")
                return@withContext uri
            }

            Uri.fromFile(file)
        }

    fun getFlashState(): Flow<FlashState> = flashStateFlow

    fun getPicOrientationFlow(): SharedFlow<HandlePicOrientationState> = picOrientationFlow

    fun getSelectedMode(): CameraMode = selectedMode

    fun getLastMode(): CameraMode = lastMode

    fun getMode(): String = mode

    fun getOutputFileUri(): Uri =
        outputFileHelper.outputFileUri(AppContext.getInstance().applicationContext)

    fun getMergeBitmapFlow(): SharedFlow<MergeBitmapAndUploadState> = mergeBitmapFlow

    fun getFlashEnabled(): Boolean = flashEnabled

    fun getOcrState(): Flow<OcrState> = ocrStateFlow

    val previewState: StateFlow<List<OnceCaptureOutputData>> get() = previewUrisFlow

    val uriList: StateFlow<List<Uri>> get() = uriListFlow

    fun getZoomEvents(): SharedFlow<ZoomEvent> = zoomEventFlow

    fun getAgentId(): String = agentId

    /**
     * Base64图片转为Uri
     */
    suspend fun getUriByImageBase64(context: Context, imageBase64: String): Uri? {
        // Timing is only logged; whatever base64ToUri returns, null included, is passed through
        // unchanged.
        val startTime = System.currentTimeMillis()
        val uri = ImageUtils.base64ToUri(context, imageBase64)
        Logger.info("CustomCameraViewModel", "getUriByImageBase64 consume time: ${System.currentTimeMillis() - startTime}")
        return uri
    }

    /**
     * 更改模式
     */
    fun changeMode(mode: CameraMode) {
        // ExMode is never stored. LotsMode and PzyMode go to lastMode and every other mode goes to
        // selectedMode. The mode flow that ocrQuestion reads is not touched here.
        val unsupportedMode = CameraMode.ExMode
        if (mode == unsupportedMode) return
        if(mode == CameraMode.LotsMode || mode == CameraMode.PzyMode){
            lastMode = mode
        } else{
            selectedMode = mode
        }

    }

    /**
     * 用于获取cameraProvider
     */
    fun loadCameraProvider() {
        // The state is read before the await, so the published copy keeps that lens facing but
        // overwrites any change made while the provider loaded. Only lenses with hasCamera true
        // are listed, so later selectorForLensFacing calls get BACK or FRONT.
        viewModelScope.launch {
            // 记录当前状态
            val currentState = cameraUiStateMutable.value
            // 获取CameraProvider
            cameraProvider = ProcessCameraProvider.getInstance(AppContext.getInstance().applicationContext).await()
            // 查询可用的相机
            val availableCameraLensFacing = listOf(
                CameraSelector.LENS_FACING_BACK,
                CameraSelector.LENS_FACING_FRONT
            ).filter { cameraProvider.hasCamera(selectorForLensFacing(it)) }
            // 更新UI(相机)
            cameraUiStateMutable.emit(
                currentState.copy(status = CameraStatus.READY, cameras = availableCameraLensFacing)
            )
        }
    }

    /**
     * 是否适配当前摄像头
     */
    fun isFlashSupported(): Boolean {
        // Checks the bound camera only; the log records its lens facing together with the result.
        val camera = camera ?: return false

        return camera.cameraInfo.hasFlashUnit().also {
            val cameraInfo = camera.cameraInfo
            Logger.info("CustomCameraViewModel", "camera lensFacing: ${cameraInfo.lensFacing}, supportFlash: $it")
        }
    }

    /**
     * 合图-上传-生成URL
     */
    suspend fun mergeBitmapAndGenerateUrl(
        context: Context,
        agent : String
    ) {
        // Needs at least two uris and merges only the first two. After Start comes a single Failed
        // at whichever step yields null or false, or Success with the uploaded URL wrapped in
        // output data.
        withContext(Dispatchers.IO) {
            mergeBitmapState.emit(MergeBitmapAndUploadState.MergeBitmapAndUploadStart)

            val uris = uriList.value
            if (uris.size < 2) {
                Logger.warn("CustomCameraViewModel", "mergeBitmapAndGenerateUrl failed, uris size: ${uris.size}")
                mergeBitmapState.emit(MergeBitmapAndUploadState.MergeBitmapAndUploadFailed)
                return@withContext
            }
            // 合图生成 Bitmap
            val mergedBitmap = ImageUtils.mergeBitmaps(context, uris[0], uris[1])
            if (mergedBitmap != null) {
                // The merged image is written under cacheDir/split_upload with a timestamped name
                // ending in split.jpg, then uploaded from that file.
                val splitDir = File(context.cacheDir, "split_upload")
                splitDir.mkdirs()
                val file = File(splitDir, "${System.currentTimeMillis()}" + "split.jpg")
                val saveSuccess = ImageUtils.saveBitmap(mergedBitmap, file)
                if (saveSuccess) {
                    // The agent argument goes only to the upload; the output data takes its id
                    // from the agentId field.
                    val responseUrl = FileUploader.uploadFile(file, agent)
                    if (responseUrl != null) {
                        val outputData = OnceCaptureOutputData(
                            null, null,
                            listOf(
                                OneQuestionOutputData(getAgentId(), responseUrl)
                            )
                        )
                        mergeBitmapState.emit(MergeBitmapAndUploadState.MergeBitmapAndUploadSuccess(outputData))
                    } else {
                        Logger.warn("CustomCameraViewModel", "mergeBitmapAndGenerateUrl failed, upload file got null")
                        mergeBitmapState.emit(MergeBitmapAndUploadState.MergeBitmapAndUploadFailed)
                    }
                } else {
                    Logger.warn("CustomCameraViewModel", "save bitmap failed, upload file got null")
                    mergeBitmapState.emit(MergeBitmapAndUploadState.MergeBitmapAndUploadFailed)
                }
            } else {
                Logger.warn("CustomCameraViewModel", "mergeBitmapAndGenerateUrl failed, merge bitmap got null")
                mergeBitmapState.emit(MergeBitmapAndUploadState.MergeBitmapAndUploadFailed)
            }
        }
    }

    /**
     * 识别图片中的题目位置
     * @param context
     * @param uri
     */
    fun ocrQuestion(context: Context, uri: Uri, extra: String?, orientation: Int, agentId: String) {
        Logger.info("CustomCameraViewModel", "ocrQuestion uri: $uri")
        // The mode string comes from the mode flow set by emitMode, not from selectedMode or
        // lastMode; any mode without a case here sends "multi".
        val ocrMode = when (modeStateFlow.value.mode) {
            CameraMode.SglMode -> "single"
            CameraMode.CrossPageMode -> "crosspage"
            CameraMode.PzyMode, CameraMode.LotsMode -> "judgement"
            CameraMode.SingleExplainMode -> "single_explain"
            CameraMode.ExMode -> "generate"
            else -> "multi"
        }
        // 将拍摄方向换算为识别所需的旋转角度，180度时按0处理
        var rotate = (360 - orientation * 90) % 360
        // Worked values: orientation 0 gives 0, 1 gives 270, 3 gives 90, and 2 gives 180, which
        // becomes 0. OcrSuccess carries orientation * 90 on its own, without this mapping.
        if (rotate == 180) {
            rotate = 0
        }
        // OcrStart is emitted before the IO work starts, so loading turns true first.
        viewModelScope.launch {
            // 开始OCR
            ocrStateMutable.emit(OcrState.OcrStart)
            withContext(Dispatchers.IO) {
                val imageBase64 = ImageUtils.encodeBitmapFromUriToBase64(context, uri)
                // An image that cannot be encoded fails with code -1 and the orientation-corrected
                // uri, and no request is sent.
                if (imageBase64 == null) {
                    val fixedUri = normalizeImageOrientation(context, uri)
                    ocrStateMutable.emit(OcrState.OcrFailed("encodeBitmapFromUriToBase64 error", -1, fixedUri))
                    isQuestion = false
                    return@withContext
                }
                val startTime = System.currentTimeMillis()
                try {
                    // The request is bounded to 15 seconds. A null response throws from the !! and
                    // ends up in the general Exception branch.
                    val data: QuestionPositionData = withTimeout(15000L) {
                        LiveCallDataSource.getLiveQuestionSplitCall(
                            "data:image/jpeg;base64,$imageBase64",
                            isQuestion,
                            AppConfig.getInstance().userId,
                            extra,
                            ocrMode,
                            rotate,
                            agentId
                        ).awaitWithAMCallback()!!
                    }
                    Logger.info("CustomCameraViewModel",
                        "ocr question success consume: ${System.currentTimeMillis() - startTime}")
                    // The mode string is updated on the IO thread before the success state is
                    // published.
                    setMode(data.photo_type)
                    // The success state and the new isQuestion value are set in a separate
                    // coroutine on viewModelScope, after this IO block has already moved on.
                    viewModelScope.launch {
                        ocrStateMutable.emit(OcrState.OcrSuccess(data, uri, orientation * 90))
                        isQuestion = data.is_question
                    }
                } catch (e: TimeoutCancellationException) {
                    Logger.info("CustomCameraViewModel",
                        "ocr question failed consume: ${System.currentTimeMillis() - startTime}")
                    getQuestionOcrResult(context, uri, -666, "timeout")
                } catch (e: AMServerException) {
                    Logger.info("CustomCameraViewModel",
                        "ocr question failed consume: ${System.currentTimeMillis() - startTime}")
                    getQuestionOcrResult(context, uri, e.errorCode, e.msg ?: "")
                } catch (e: Exception) {
                    Logger.info("CustomCameraViewModel",
                        "ocr question failed consume: ${System.currentTimeMillis() - startTime}")
                    getQuestionOcrResult(context, uri, -777, e.message ?: "")
                }
            }
        }
    }

    /**
     * @param context
     * @param uri            拍出来的原始图像Uri
     * @param errorCode      错误码
     * @param errorMsg       错误信息
     */
    fun getQuestionOcrResult(
        context: Context,
        uri: Uri,
        errorCode: Int,
        errorMsg: String
    ) {
        // Corrects the original photo's orientation on IO before publishing, so the failed state
        // carries a uri to show (the original when correction fails); isQuestion is cleared
        // afterwards.
        viewModelScope.launch {
            var fixedUri: Uri = uri
            withContext(Dispatchers.IO) {
                fixedUri = normalizeImageOrientation(context, uri)
            }
            ocrStateMutable.emit(OcrState.OcrFailed(errorMsg, errorCode, fixedUri))
            Logger.warn("CustomCameraViewModel",
                "getQuestionOCRResult failed errorCode: $errorCode, errorMsg: $errorMsg")
            isQuestion = false
        }
    }

    /**
     * 缩放交互
     */
    fun onZoomChanged(ratio: Float){
        // Only forwards the gesture ratio to zoomEvents; the camera zoom is changed by
        // applyZoomRatio, not here.
        viewModelScope.launch {
            zoomEventMutable.emit(ZoomEvent(ratio))
        }
    }

    fun applyZoomRatio(ratio: Float) {
        // Does nothing before a camera is bound or before its zoom state has a value.
        camera?.let { camera ->
            val zoomState = camera.cameraInfo.zoomState.value ?: return
            // 缩放倍率限定在 [max(最小倍率, 1), min(最大倍率, 5)] 之间
            val maxRatio = minOf(zoomState.maxZoomRatio, 5f)
            val minRatio = maxOf(zoomState.minZoomRatio, 1f)
            // 基于当前比例累计缩放
            val current = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
            // The ratio multiplies the current zoom. For example, 1.5 at 4.0 gives 6.0, clamped to
            // 5.0 when the camera allows that much; 0.5 at 1.2 gives 0.6, raised to at least 1.0.
            val newZoom = (ratio * current).coerceIn(minRatio, maxRatio)
            camera.cameraControl.setZoomRatio(newZoom)
        }
    }

    fun setOrientation(value: Int) {
        orientation = value
    }

    fun setSelectedMode(value: CameraMode) {
        selectedMode = value
    }

    fun setLastMode(value: CameraMode) {
        lastMode = value
    }

    fun setMode(value: String) {
        mode = value
    }

    fun setFlashEnabled(value: Boolean) {
        flashEnabled = value
    }

    fun setAgentId(value: String) {
        agentId = value
    }

    fun setTargetRotation(value: Int) {
        // Updates the shared imageCapture, so the next photo's orientation follows this value; the
        // preview keeps its fixed rotation.
        imageCapture.setTargetRotation(value)

        rotation = value
    }

    /**
     * 开启预览
     */
    fun startPreview(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        // loadCameraProvider must have completed before a preview can start.
        if (!::cameraProvider.isInitialized) {
            Logger.warn("CustomCameraViewModel", "cameraProvider not initialized")
            return
        }
        Logger.info("CustomCameraViewModel", "startPreview")
        val cameraSelector = selectorForLensFacing(cameraUiStateMutable.value.lensFacing)
        // Dropping all earlier bindings keeps the old lens from staying bound after a switch.
        cameraProvider.unbindAll()
        // 配置Preview组件
        val viewPort = previewView.viewPort!!
        // Because both use cases share the view's viewport, the captured photo is cropped to what
        // the preview shows.
        val useCaseGroup = UseCaseGroup.Builder()
            .setViewPort(viewPort)
            .addUseCase(imageCapture)
            .addUseCase(preview)
            .build()
        camera = cameraProvider.bindToLifecycle(
            lifecycleOwner,
            cameraSelector,
            useCaseGroup
        )
        // 设置SurfaceProvider
        preview.setSurfaceProvider(previewView.surfaceProvider)
        // 监听摄像头状态
        camera?.cameraInfo?.cameraState?.removeObserver(cameraStateObserver)
        // Removing the observer just above means a repeated startPreview on the same camera leaves
        // a single registration. The observer also stops with the lifecycle owner.
        camera?.cameraInfo?.cameraState?.observe(lifecycleOwner, cameraStateObserver)
        viewModelScope.launch {
            cameraUiStateMutable.emit(cameraUiStateMutable.value.copy(status = CameraStatus.READY))
            captureStateMutable.emit(CaptureState.Ready)
            // Flash is offered only on the back camera with a flash unit; every other case shows
            // Unavailable.
            val flashState = if (isFlashSupported() && cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                FlashState.Off
            } else {
                FlashState.Unavailable
            }
            flashStateMutable.emit(flashState)
        }
    }

    /**
     * 切换相机
     */
    fun switchCamera() {
        Logger.info("CustomCameraViewModel", "switchCamera")
        val value = cameraUiStateMutable.value
        // Ignored unless the status is READY or PREVIEW_ACTIVE, and ignored when only one lens
        // exists.
        if (value.status == CameraStatus.READY || value.status == CameraStatus.PREVIEW_ACTIVE) {
            if (value.cameras.size == 1) {
                Logger.warn("CustomCameraViewModel", "switchCamera failed because only one camera!")
                return
            }
            val newState = if (value.lensFacing == CameraSelector.LENS_FACING_BACK) {
                value.copy(lensFacing = CameraSelector.LENS_FACING_FRONT)
            } else {
                value.copy(lensFacing = CameraSelector.LENS_FACING_BACK)
            }

            // Publishing NOT_READY with the other lens makes bindCamera reload the provider and
            // then start the preview on that lens. Flash goes back to OFF and Unavailable until
            // startPreview checks the new lens.
            viewModelScope.launch {
                flashMode = ImageCapture.FLASH_MODE_OFF
                imageCapture.setFlashMode(flashMode)
                cameraUiStateMutable.emit(newState.copy(status = CameraStatus.NOT_READY))
                captureStateMutable.emit(CaptureState.Idle)
                flashStateMutable.emit(FlashState.Unavailable)
            }
        }
    }

    /**
     * 模式设置
     */
    fun emitMode(newMode: CameraMode) {
        viewModelScope.launch {
            // ocrQuestion picks its mode string from the value set here.
            modeStateMutable.emit(Selected(newMode, true))
        }
    }

    /**
     * 切换闪光灯模式：开 -> 自动 -> 关 -> 开
     */
    suspend fun toggleTorch() {
        // Any flash mode besides ON and OFF, AUTO included, goes to OFF. The published FlashState
        // always matches the mode just set.
        flashMode = when (flashMode) {
            ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_AUTO
            ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_ON
            else -> ImageCapture.FLASH_MODE_OFF
        }
        imageCapture.setFlashMode(flashMode)
        when (flashMode) {
            ImageCapture.FLASH_MODE_AUTO -> flashStateMutable.emit(FlashState.Auto)
            ImageCapture.FLASH_MODE_ON -> flashStateMutable.emit(FlashState.On)
            else -> flashStateMutable.emit(FlashState.Off)
        }
    }

    /**
     * 设置预览图Uri
     */
    fun setPreviewUris(newList: List<OnceCaptureOutputData>) {
        // Assigning a new list publishes it; a list equal to the current one is not emitted again.
        previewUrisMutable.value = newList
    }

    /**
     * 设置合图Uri
     */
    fun setUriList(newList: List<Uri>) {
        uriListMutable.value = newList
    }

    /**
     * 选择摄像头
     */
    fun selectorForLensFacing(lensFacing: Int): CameraSelector =
        when (lensFacing) {
            CameraSelector.LENS_FACING_FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
            CameraSelector.LENS_FACING_BACK -> CameraSelector.DEFAULT_BACK_CAMERA
            else -> throw IllegalArgumentException("Invalid lens facing type: $lensFacing")
        }

    /**
     * 拍照
     */
    fun capturePhoto() {
        // A call made while Capturing returns at once. Capturing itself is emitted in a coroutine,
        // so it is set after this method has gone on to takePicture.
        if (captureStateMutable.value is CaptureState.Capturing) {
            return
        }
        Logger.info("CustomCameraViewModel", "capturePhoto")
        viewModelScope.launch {
            // 首先设置为捕获中状态
            captureStateMutable.emit(CaptureState.Capturing)
        }

        // 拍照并保存到输出文件，前置摄像头水平镜像
        val file = outputFileHelper.outputFile()
        val metadata = ImageCapture.Metadata()
        // Only front-lens photos are mirrored in the saved file.
        metadata.isReversedHorizontal = cameraUiStateMutable.value.lensFacing == CameraSelector.LENS_FACING_FRONT
        val outputFileOptions =
            ImageCapture.OutputFileOptions.Builder(file)
                .setMetadata(metadata)
                .build()
        // Callbacks run on Dispatchers.Default's executor and emit through viewModelScope. The
        // saved result reaches the screen as a uri through captureEvent.
        imageCapture.takePicture(
            outputFileOptions,
            Dispatchers.Default.asExecutor(),
            object : ImageCapture.OnImageSavedCallback {

                override fun onCaptureProcessProgressed(progress: Int) {
                    super.onCaptureProcessProgressed(progress)
                }

                override fun onPostviewBitmapAvailable(bitmap: Bitmap) {
                    super.onPostviewBitmapAvailable(bitmap)
                }

                /**
                 * 错误回调
                 */
                override fun onError(exception: ImageCaptureException) {
                    viewModelScope.launch {
                        captureStateMutable.emit(CaptureState.Error(exception))
                    }
                }

                /**
                 * 成功回调
                 */
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    viewModelScope.launch {
                        captureStateMutable.emit(CaptureState.Success(outputFileResults))
                    }
                }
            })
    }

    /**
     * 对焦测光
     */
    fun focusAt(meteringPoint: MeteringPoint) {
        // Does nothing before a camera is bound; the metering point comes from the caller
        // unchanged.
        val camera = camera ?: return

        val focusMeteringAction = FocusMeteringAction.Builder(meteringPoint).build()
        camera.cameraControl.startFocusAndMetering(focusMeteringAction)
    }

    val lastModeFlow: StateFlow<Selected> get() = modeStateFlow

    fun getCameraUiState(): StateFlow<CameraUiState> = cameraUiStateFlow

    fun getCaptureState(): Flow<CaptureState> = captureStateFlow

    // What CustomCameraActivity shows, taken from the states above: the loading dialog while a
    // question is being found, the crop screen for the question found, the capture tips when no
    // question was found or the request failed (its message as a toast), and each photo taken.
    val loading: Flow<Boolean> = ocrStateMutable.map { it == OcrState.OcrStart }

    /**
     * Pairs the recognised data with the orientation * 90 from OcrSuccess, and only when
     * is_question is true.
     */
    val questionPosition: Flow<Pair<QuestionPositionData, Int>> = ocrStateMutable
        .filterIsInstance<OcrState.OcrSuccess>().filter { it.data.is_question }.map { it.data to it.orientation }

    /**
     * Emits for both failures and successful recognitions that found no question.
     */
    val tipsEvent: Flow<OcrState> = ocrStateMutable
        .filter { it is OcrState.OcrFailed || (it is OcrState.OcrSuccess && !it.data.is_question) }

    /**
     * Every failure also yields its error text here, so a single failure reaches both tipsEvent
     * and toastEvent.
     */
    val toastEvent: Flow<String> = ocrStateMutable.filterIsInstance<OcrState.OcrFailed>().map { it.error }

    /**
     * Falls back to the helper's output file uri when CameraX reports no saved uri.
     */
    val captureEvent: Flow<Uri> = captureStateMutable
        .filterIsInstance<CaptureState.Success>().map { it.result.savedUri ?: getOutputFileUri() }

    // The screen's rotation in degrees (0, 90, 180, 270), which the pages turn their tips by.
    private val rotationMutable = MutableStateFlow(0f)
    val rotationFlow: StateFlow<Float> = rotationMutable

    fun updateRotation(degrees: Float) {
        rotationMutable.value = degrees
    }

    /**
     * Binds the lens chosen in state: a camera not ready loads the provider first (its READY
     * state comes back here), a ready one starts the preview.
     */
    fun bindCamera(lifecycleOwner: LifecycleOwner, previewView: PreviewView, state: CameraUiState) {
        // Other statuses, PREVIEW_ACTIVE among them, do nothing, so a running preview is not
        // rebound.
        when (state.status) {
            CameraStatus.NOT_READY -> loadCameraProvider()
            CameraStatus.READY -> startPreview(lifecycleOwner, previewView)
            else -> {}
        }
    }

    companion object {

        /**
         * Called through cameraStateObserver, which startPreview registers. States without an
         * error are ignored; otherwise one error line is logged, with a fixed message for each
         * listed code and the raw code and type for any other.
         */
        fun onCameraStateChanged(cameraState: CameraState) {
            cameraState.error?.let { error ->
                val tag = "CustomCameraViewModel"
                when (error.code) {
                    CameraState.ERROR_MAX_CAMERAS_IN_USE ->
                        Logger.error(tag, "\u8fbe\u5230\u6700\u5927\u76f8\u673a\u4f7f\u7528\u6570", error.cause)
                    CameraState.ERROR_CAMERA_IN_USE ->
                        Logger.error(tag, "\u76f8\u673a\u6b63\u5728\u88ab\u5360\u7528", error.cause)
                    CameraState.ERROR_OTHER_RECOVERABLE_ERROR ->
                        Logger.error(tag, "\u5176\u4ed6\u53ef\u6062\u590d\u9519\u8bef", error.cause)
                    CameraState.ERROR_CAMERA_DISABLED ->
                        Logger.error(tag, "\u76f8\u673a\u88ab\u7981\u7528", error.cause)
                    CameraState.ERROR_CAMERA_FATAL_ERROR ->
                        Logger.error(tag, "\u76f8\u673a\u81f4\u547d\u9519\u8bef", error.cause)
                    CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED ->
                        Logger.error(tag, "\u52ff\u6270\u6a21\u5f0f\u542f\u7528", error.cause)
                    else -> Logger.error(tag, "code:${error.code}, type:${error.type}", error.cause)
                }
            }
        }
    }
}
