/*
 * Runs a CameraX session for a chat screen. It finds the lenses the device has, binds preview and
 * still capture to a lifecycle, and saves photos through the capture repository. It can also send
 * a photo as Base64 to a question-split request. Results reach the UI through four StateFlows
 * (camera parameters, capture events, flash events and OCR state), each exposed as a read-only
 * Flow. initCameras must finish before startPreview, because it sets cameraProvider; startPreview
 * sets camera, which the zoom, focus and flash-unit checks need. switchCamera only flips the lens
 * and marks the state NOT_READY, and rebinding happens on a later startPreview call.
 */
package app.camera

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.capture.ImageCaptureRepository
import app.chat.state.CameraEvent
import app.chat.state.CameraModeInput
import app.chat.state.CameraStatus
import app.chat.state.OcrState
import app.chat.state.SpeechState
import app.logging.Logger
import app.util3.AppConfig
import app.util3.Base64Encoder
import com.torrator.qingyan.bean.QuestionPositionData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.LiveCallDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Responsible for camera operations: preview and taking photos.
 */
class CameraViewModel(
    private val application: Application,
    private val imageCaptureRepository: ImageCaptureRepository
) : ViewModel() {


    /**
     * Set only inside the initCameras coroutine; reading it in startPreview before that coroutine
     * has resumed throws UninitializedPropertyAccessException.
     */
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Null until startPreview binds, and replaced on every bind; hasFlashUnit, setZoomRatio and
     * focusAt return early while it is null.
     */
    private var camera: Camera? = null

    /**
     * Built once and reused across every bind; startPreview connects it to the current
     * PreviewView's surface after binding.
     */
    private val preview = Preview.Builder().l(1).build()
    /**
     * Shared by capturePhoto and by the flash paths, whose mode is set by setFlashMode,
     * toggleTorch and switchCamera.
     */
    private var imageCapture: ImageCapture = ImageCapture.Builder().m(1)
        .build()

    // state
    private val _cameraUiState = MutableStateFlow(CameraModeInput())
    /**
     * status becomes READY after initCameras or startPreview and NOT_READY on switchCamera;
     * lensFacing here picks the selector in startPreview and the mirroring in capturePhoto.
     */
    val cameraState: Flow<CameraModeInput> =
        _cameraUiState
    /**
     * capturePhoto reads the current value to ignore calls while Capturing; the save callbacks
     * then move it to CaptureSuccess or CaptureError.
     */
    private val _captureUiState = MutableStateFlow<CameraEvent>(CameraEvent.Idle)
    val captureState: Flow<CameraEvent> =
        _captureUiState

    // flash events
    private val _flashEvents = MutableStateFlow<SpeechState>(SpeechState.SpeechStop)
    /**
     * startPreview emits SpeechPause when the bound camera has a flash unit, else SpeechStop;
     * toggleTorch maps ON to SpeechIdle, AUTO to SpeechStart and OFF to SpeechPause.
     */
    val flashState: Flow<SpeechState> =
        _flashEvents

    /**
     * Holds the last value passed to setFlashMode; toggleTorch and switchCamera change the capture
     * flash mode without updating it.
     */
    var flashMode = 0
        private set
    // passed to the question split request; cleared after a failed recognition
    private var ocrEnabled = true;

    // ocr events
    private val _ocrUiState = MutableStateFlow<OcrState>(OcrState.OcrIdle)
    /**
     * Each recognizeQuestion call emits OcrStart, then OcrSuccess or OcrFailed, and each result
     * carries the source uri.
     */
    val ocrState: Flow<OcrState> =
        _ocrUiState


    /**
     * Position in the toggleTorch cycle OFF, ON, AUTO, then OFF again; switchCamera resets it to
     * OFF.
     */
    private var torchMode = ImageCapture.FLASH_MODE_OFF
    fun getImageUri(): Uri {
        return imageCaptureRepository.getImageUri(application)
    }

    /**
     * Maps each known CameraState error code to an error log with its cause; unknown codes log
     * their code and type instead.
     */
    private fun logCameraState(cameraState: CameraState) {
        when (cameraState.error?.code) {
            CameraState.ERROR_CAMERA_IN_USE -> Logger.e(
                "CameraViewModel",
                "相机正在被占用",
                cameraState.error?.cause
            )

            CameraState.ERROR_MAX_CAMERAS_IN_USE -> Logger.e(
                "CameraViewModel",
                "达到最大相机使用数",
                cameraState.error?.cause
            )

            CameraState.ERROR_OTHER_RECOVERABLE_ERROR -> Logger.e(
                "CameraViewModel",
                "其他可恢复错误",
                cameraState.error?.cause
            )

            CameraState.ERROR_CAMERA_DISABLED -> Logger.e(
                "CameraViewModel",
                "相机被禁用",
                cameraState.error?.cause
            )

            CameraState.ERROR_CAMERA_FATAL_ERROR -> Logger.e(
                "CameraViewModel",
                "相机致命错误",
                cameraState.error?.cause
            )

            CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED -> Logger.e(
                "CameraViewModel",
                "勿扰模式启用",
                cameraState.error?.cause
            )

            // A state without an error is not logged.
            null -> {}

            else -> Logger.e(
                "CameraViewModel",
                "code:${cameraState.error?.code}, type:${cameraState.error?.type}",
                cameraState.error?.cause
            )
        }
    }

    /**
     * Awaits the process-wide provider, then keeps only the lens directions the device has, back
     * before front. For example, a device with only a back camera yields cameras =
     * [LENS_FACING_BACK], and switchCamera then refuses to switch.
     */
    fun initCameras() {
        viewModelScope.launch {
            // Read before the await, so any change made to the state during the await is replaced
            // by the copy emitted below.
            val oldCameraParam = _cameraUiState.value
            cameraProvider = ProcessCameraProvider.getInstance(application).await()
            val cameras = listOf(
                CameraSelector.LENS_FACING_BACK,
                CameraSelector.LENS_FACING_FRONT
            ).filter { cameraProvider.hasCamera(selectorForLensFacing(it)) }

            _cameraUiState.emit(
                oldCameraParam.copy(
                    status = CameraStatus.READY,
                    cameras = cameras
                )
            )
        }
    }

    /**
     * Returns false until startPreview has bound a camera; after that it answers for the bound
     * lens and logs the result.
     */
    fun hasFlashUnit(): Boolean {
        val t = camera ?: return false
        val value = t.cameraInfo.hasFlashUnit();
        Logger.i("CameraViewModel", "camera lensFacing: ${t.cameraInfo.lensFacing}, supportFlash: $value")
        return value
    }


    /**
     * Encodes the image at uri on the IO dispatcher and posts it as a JPEG data URL to the
     * question-split request, passing ocrEnabled from the previous outcome. A reply with
     * coordinates sets ocrEnabled to true for the next call; a reply without relatecoords, or a
     * failure, sets it to false.
     */
    fun recognizeQuestion(context: Context, uri: Uri, sessionId: String?) {
        Logger.i("CameraViewModel", "ocrQuestion uri: $uri")
        viewModelScope.launch {
            _ocrUiState.emit(value = OcrState.OcrStart)
            withContext(Dispatchers.IO) {
                // A null encoding skips the request and reports OcrFailed with code -1.
                val encodeBase64 = Base64Encoder.encodeBitmapFromUri(context, uri)
                if (encodeBase64 != null) {
                    // Captured once so that both callbacks can log how long the request took.
                    val ocrStartTime = System.currentTimeMillis()
                    LiveCallDataSource.getLiveQuestionSplit(
                        "data:image/jpeg;base64,$encodeBase64",
                        ocrEnabled, AppConfig.instance.userId, sessionId, "single", 0,
                        object : AMRetrofitCallback<QuestionPositionData>() {
                            override fun success(data: QuestionPositionData) {
                                Logger.i(
                                    "CameraViewModel",
                                    "ocr question success consume: ${System.currentTimeMillis() - ocrStartTime}"
                                )
                                // The callback runs outside any coroutine, so emission and the
                                // ocrEnabled update are launched back into viewModelScope.
                                viewModelScope.launch {
                                    // A success reply without relatecoords is still reported as
                                    // OcrFailed with code -1.
                                    if (data.relatecoords == null) {
                                        _ocrUiState.emit(
                                            value = OcrState.OcrFailed(
                                                "getQuestionOCRResult error relatecoords is null",
                                                -1,
                                                uri = uri
                                            )
                                        )
                                        ocrEnabled = false
                                    } else {
                                        _ocrUiState.emit(
                                            value = OcrState.OcrSuccess(
                                                data,
                                                uri = uri,
                                                clickPosition = 0
                                            )
                                        )
                                        ocrEnabled = true
                                    }

                                }
                            }

                            override fun failed(errorCode: Int, errorMsg: String?) {
                                Logger.i(
                                    "CameraViewModel",
                                    "ocr question failed consume: ${System.currentTimeMillis() - ocrStartTime}"
                                )
                                viewModelScope.launch {
                                    _ocrUiState.emit(
                                        value = OcrState.OcrFailed(
                                            errorMsg.toString(),
                                            errorCode,
                                            uri = uri
                                        )
                                    )
                                    Logger.w(
                                        "CameraViewModel",
                                        "getQuestionOCRResult failed errorCode: $errorCode, errorMsg: $errorMsg"
                                    )
                                    ocrEnabled = false
                                }
                            }
                        }
                    )
                } else {
                    _ocrUiState.emit(
                        value = OcrState.OcrFailed(
                            errorMsg = "encodeBitmapFromUriToBase64 error",
                            errorCode = -1,
                            uri = uri
                        )
                    )
                }
            }
        }
    }


    /**
     * Treats newZoomRatio as a multiplier on the current ratio, not as an absolute value: a
     * current ratio of 2.0 with newZoomRatio 1.5 requests 3.0. A missing zoom value counts as 1.0.
     */
    fun setZoomRatio(newZoomRatio: Float) {
        val t = camera ?: return
        val s = t.cameraInfo.zoomState
        val zoomRatio = (s.value as ZoomState?)?.zoomRatio ?: 1f
        t.cameraControl.setZoomRatio(zoomRatio * newZoomRatio)
    }

    /**
     * Applies the mode to the capture use case and records it in flashMode; the toggleTorch cycle
     * position is not changed.
     */
    fun setFlashMode(flashMode: Int) {
        imageCapture.setFlashMode(flashMode)
        this.flashMode = flashMode
    }

    /**
     * Requires initCameras to have finished and previewView to have a viewPort already. It unbinds
     * everything first, so only this group stays bound, then binds capture and preview under one
     * viewport so both use the same crop.
     */
    fun startPreview(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        Logger.i("CameraViewModel", "startPreview")
        // The lens comes from the current UI state, so after switchCamera this binds the other
        // lens.
        val cameraSelector = selectorForLensFacing(_cameraUiState.value.lensFacing)

        // Unbind any open captures
        cameraProvider.unbindAll()

        val useCaseGroup = UseCaseGroup.Builder()
            .setViewPort(previewView.viewPort!!)
            .addUseCase(imageCapture)
            .addUseCase(preview)
            .build()
        camera = cameraProvider.bindToLifecycle(
            lifecycleOwner, cameraSelector, useCaseGroup
        )

        // Connects the reused Preview to this PreviewView's surface.
        preview.setSurfaceProvider(previewView.surfaceProvider)

        // LiveData rejects one observer attached under two different owners, so the observer is
        // removed before it is observed again with this lifecycleOwner.
        camera?.cameraInfo?.cameraState?.removeObserver(cameraStateObserver)
        camera?.cameraInfo?.cameraState?.observe(lifecycleOwner, cameraStateObserver)
        viewModelScope.launch {
            _cameraUiState.emit(_cameraUiState.value.copy(status = CameraStatus.READY))
            _captureUiState.emit(CameraEvent.Ready)
            _flashEvents.emit(
                if (hasFlashUnit()) {
                    SpeechState.SpeechPause
                } else {
                    SpeechState.SpeechStop
                }
            )
        }
    }

    /**
     * Acts only while status is READY or PREVIEW_ACTIVE and more than one lens was found. It flips
     * between back and front, resets the torch cycle and capture flash to OFF, and emits
     * NOT_READY, Idle and SpeechStop without rebinding.
     */
    fun switchCamera() {
        Logger.i("CameraViewModel", "switchCamera")
        val cameraParam = _cameraUiState.value
        if (cameraParam.status == CameraStatus.READY || cameraParam.status == CameraStatus.PREVIEW_ACTIVE) {
            if (cameraParam.cameras.size == 1) {
                Logger.w("CameraViewModel", "switchCamera failed because only one camera!")
                return
            }
            val cameraParam =
                if (cameraParam.lensFacing == CameraSelector.LENS_FACING_BACK) {
                    cameraParam.copy(lensFacing = CameraSelector.LENS_FACING_FRONT)
                } else {
                    cameraParam.copy(lensFacing = CameraSelector.LENS_FACING_BACK)
                }
            viewModelScope.launch {
                torchMode = ImageCapture.FLASH_MODE_OFF
                imageCapture.flashMode = torchMode
                _cameraUiState.emit(cameraParam.copy(status = CameraStatus.NOT_READY))
                _captureUiState.emit(CameraEvent.Idle)
                _flashEvents.emit(SpeechState.SpeechStop)
            }
        }
    }

    /**
     * Each call moves OFF to ON, ON to AUTO and AUTO to OFF, and any other value falls back to
     * OFF. The new mode is set on the capture use case for the next photo, and only the emits
     * suspend.
     */
    suspend fun toggleTorch() {
        torchMode = when (torchMode) {
            ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_ON
            ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_AUTO
            ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_OFF
            else -> ImageCapture.FLASH_MODE_OFF
        }
        imageCapture.flashMode = torchMode

        // UI逻辑
        when (torchMode) {
            ImageCapture.FLASH_MODE_ON -> {
                _flashEvents.emit(SpeechState.SpeechIdle)
            }

            ImageCapture.FLASH_MODE_AUTO -> {
                _flashEvents.emit(SpeechState.SpeechStart)
            }

            else -> {
                _flashEvents.emit(SpeechState.SpeechPause)
            }
        }

    }

    /**
     * Accepts only back and front, the two values initCameras checks; any other lensFacing throws
     * IllegalArgumentException.
     */
    private fun selectorForLensFacing(@CameraSelector.LensFacing lensFacing: Int): CameraSelector {
        return when (lensFacing) {
            CameraSelector.LENS_FACING_BACK -> CameraSelector.DEFAULT_BACK_CAMERA
            CameraSelector.LENS_FACING_FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
            else -> throw IllegalArgumentException("Invalid lens facing type: $lensFacing")
        }
    }

    /**
     * Ignored while the state is Capturing. Otherwise it writes to a new repository file, mirrors
     * front-lens shots, and runs the save callbacks on the Default dispatcher.
     */
    fun capturePhoto() {
        if (_captureUiState.value is CameraEvent.Capturing) {
            return
        }
        Logger.i("CameraViewModel", "capturePhoto")
        viewModelScope.launch {
            _captureUiState.emit(CameraEvent.Capturing)
        }
        // Create output file and options to hold the image
        val outputFile = imageCaptureRepository.createImageFile()

        // Create metadata for front facing photo
        val metadata = ImageCapture.Metadata().apply {
            // Front-lens photos are marked to be flipped horizontally when the file is written.
            isReversedHorizontal = _cameraUiState.value.lensFacing == CameraSelector.LENS_FACING_FRONT
        }

        val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile).setMetadata(metadata).build()

        // Take picture!
        imageCapture.takePicture(
            outputOptions, Dispatchers.Default.asExecutor(),
            object : ImageCapture.OnImageSavedCallback {
                override fun onPostviewBitmapAvailable(image: Bitmap) {

                }

                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // When CameraX reports no savedUri, the output file's own Uri is used instead.
                    val savedUri = outputFileResults.savedUri ?: Uri.fromFile(outputFile)
                    // The Uri is stored in the repository before CaptureSuccess is emitted.
                    imageCaptureRepository.saveImageUri(application, savedUri)
                    viewModelScope.launch {
                        _captureUiState.emit(
                            CameraEvent.CaptureSuccess(
                                outputFileResults
                            )
                        )
                    }

                }

                // Replaces Capturing with CaptureError, so the guard in capturePhoto lets the next
                // call through.
                override fun onError(exception: ImageCaptureException) {
                    viewModelScope.launch {
                        _captureUiState.emit(CameraEvent.CaptureError(exception))
                    }
                }

                override fun onCaptureProcessProgressed(imageCaptureException: Int) {

                }

            }
        )
    }

    /**
     * 聚焦到指定位置
     */
    fun focusAt(meteringPoint: MeteringPoint) {
        // Builds a focus-and-metering action with default settings at the given point; nothing
        // happens until a camera is bound, and the returned future is not awaited.
        val t = camera ?: return
        val action = FocusMeteringAction.Builder(meteringPoint).build()
        t.cameraControl.startFocusAndMetering(action)
    }


    /**
     * Delegates decoding to the repository, logs how long it took, and returns the repository's
     * Uri as given.
     */
    suspend fun getUriFromBase64(context: Context?, imageBase64: String?): Uri {
        val start = System.currentTimeMillis()
        val uri = imageCaptureRepository.decodeBase64Uri(context, imageBase64)
        Logger.i(
            "CameraViewModel",
            "getUriByImageBase64 consume time: ${System.currentTimeMillis() - start}"
        )
        return uri
    }

    /**
     * Initialized during construction, so it exists before any startPreview call; it only logs
     * state changes.
     */
    private val cameraStateObserver = Observer<CameraState> { state ->
        logCameraState(state)
    }
}
