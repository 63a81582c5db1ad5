/*
 * Turns a picked image into a question-recognition request and publishes progress as a state flow:
 * idle, then start, then success or failure. recognizeQuestion encodes the image to Base64 on the
 * IO dispatcher and sends it with a 15-second limit. Any error goes through reportOcrResult, which
 * maps it to a failed state with a numeric code. isQuestion and photoType carry values from one
 * successful response over to later use.
 */
package app.camera

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.state.OcrState
import app.logging.Logger
import app.util3.AppConfig
import app.util3.ImageUtils
import com.torrator.qingyan.network.AMServerException
import com.torrator.qingyan.network.awaitWithAMCallback
import com.torrator.qingyan.network.datasource.LiveCallDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 获取题目识别框数据的viewModel
 */
class PhotoRequestViewModel : ViewModel() {
    private val stateFlow = MutableStateFlow<OcrState>(OcrState.OcrIdle)
    val readOnlyState: StateFlow<OcrState> = stateFlow
    /**
     * Starts true and is sent with every request. Each success replaces it with the response's
     * is_question, so one result shapes the next request.
     */
    private var isQuestion: Boolean = true
    /**
     * Overwritten by photo_type on each success; it stays "multi" until a success arrives.
     */
    var photoType: String = "multi"

    fun recognizeQuestion(context: Context, uri: Uri, conversationId: String?, agentId: String) {
        Logger.i(TAG, "ocrQuestion uri: $uri")
        viewModelScope.launch {
            stateFlow.emit(OcrState.OcrStart)
            withContext(Dispatchers.IO) {
                val imageBase64Bitmap = ImageUtils.encodeBitmapFromUriToBase64(context, uri)
                // If encoding fails, the state becomes failed with code -1 and no request is sent.
                if (imageBase64Bitmap == null) {
                    stateFlow.emit(
                        OcrState.OcrFailed("encodeBitmapFromUriToBase64 error", -1, uri)
                    )
                    return@withContext
                }
                val startTime = System.currentTimeMillis()
                try {
                    // 15 * 1000 ms is 15 seconds. If the request runs longer, a
                    // TimeoutCancellationException is thrown. It must be caught before the general
                    // Exception clause, since it is also an Exception.
                    val splitDataResult = withTimeout(15 * 1000) {
                        LiveCallDataSource.getLiveQuestionSplitCall(
                            "data:image/jpeg;base64,$imageBase64Bitmap",
                            isQuestion,
                            AppConfig.getInstance().userId,
                            conversationId,
                            "generate",
                            0,
                            agentId
                        ).awaitWithAMCallback()!!
                    }
                    Logger.i(
                        TAG,
                        "ocr question success consume: ${System.currentTimeMillis() - startTime}"
                    )
                    photoType = splitDataResult.photo_type
                    // Runs on the view model scope rather than the IO context. isQuestion changes
                    // only after the success state is emitted.
                    viewModelScope.launch {
                        stateFlow.emit(OcrState.OcrSuccess(splitDataResult, uri, 0))
                        isQuestion = splitDataResult.is_question
                    }
                } catch (e: TimeoutCancellationException) {
                    Logger.i(
                        TAG,
                        "ocr question failed consume: ${System.currentTimeMillis() - startTime}"
                    )
                    // Timeouts are reported with code -666.
                    reportOcrResult(uri, -666, "timeout")
                } catch (e: AMServerException) {
                    Logger.i(
                        TAG,
                        "ocr question failed consume: ${System.currentTimeMillis() - startTime}"
                    )
                    // Server errors keep their own code, and a null message becomes empty.
                    reportOcrResult(uri, e.errorCode, e.msg ?: "")
                } catch (e: Exception) {
                    Logger.i(
                        TAG,
                        "ocr question failed consume: ${System.currentTimeMillis() - startTime}"
                    )
                    // Any other failure, including a null result rejected by !!, is reported with
                    // code -777.
                    reportOcrResult(uri, -777, e.message ?: "")
                }
            }
        }
    }

    /**
     * Emits the failed state first, turning a null message into empty text, and then logs it.
     */
    private fun reportOcrResult(uri: Uri, errorCode: Int, errorMsg: String?) {
        viewModelScope.launch {
            stateFlow.emit(
                OcrState.OcrFailed(errorMsg ?: "", errorCode, uri)
            )
            Logger.e(
                TAG,
                "getQuestionOCRResult failed errorCode: $errorCode, errorMsg: $errorMsg"
            )
        }
    }

    companion object {
        private const val TAG = "PhotoRequestViewModel"
    }
}
