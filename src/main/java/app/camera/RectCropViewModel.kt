/*
 * Turns an image URI into recognized text. It encodes the image as base64 on the IO dispatcher and
 * sends it to LiveCallDataSource.image2text. It reports progress through a single StateFlow, which
 * moves from Idle to Start and then to Failed or Success. Callers invoke recognizeImage and
 * collect state. Callback results are moved back into viewModelScope before they are emitted, so
 * every state change goes through the same flow.
 */
package app.camera

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.state.ImageToTextState
import app.logging.Logger
import app.util3.ImageUtils
import com.torrator.qingyan.bean.haipai.ImageToTextData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.LiveCallDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RectCropViewModel(private val application: Application) :
    ViewModel() {

    // Whether the last recognition produced text; cleared when it fails.
    private var processing = true

    /**
     * Starts at ImageToTextIdle, and each recognizeImage call pushes ImageToTextStart before any
     * result.
     */
    private val mutableState =
        MutableStateFlow<ImageToTextState>(ImageToTextState.ImageToTextIdle)
    /**
     * Exposed read-only with a nullable element type, though the backing flow only ever holds
     * non-null states.
     */
    val state: StateFlow<ImageToTextState?> = mutableState

    /**
     * Each call launches its own coroutine, so overlapping calls can interleave their Start,
     * Success and Failed emissions. source is passed to the service unchanged.
     */
    fun recognizeImage(context: Context, uri: Uri, source: String) {
        Logger.info("RectCropImageViewModel", "imageToText uri: $uri")
        viewModelScope.launch {
            mutableState.emit(ImageToTextState.ImageToTextStart)
            withContext(Dispatchers.IO) {
                val base64 =
                    ImageUtils.encodeBitmapFromUriToBase64(context, uri)
                // If encoding fails, the call ends with a Failed state carrying code -1, and no
                // network request is made.
                if (base64 == null) {
                    mutableState.emit(
                        ImageToTextState.ImageToTextFailed(
                            "encodeBitmapFromUriToBase64 error",
                            -1
                        )
                    )
                    return@withContext
                }
                // Recorded before the request so that both callbacks can log its elapsed
                // milliseconds.
                val startTime = System.currentTimeMillis()
                // The base64 text is sent as a JPEG data URL, in the form
                // data:image/jpeg;base64,<text>.
                LiveCallDataSource.image2text(
                    "data:image/jpeg;base64,$base64",
                    source,
                    object :
                        AMRetrofitCallback<ImageToTextData>() {
                        override fun success(bean: ImageToTextData) {
                            Logger.info("RectCropImageViewModel", "ocr image2text success consume: ${(System.currentTimeMillis() - startTime)}")
                            // The callback is an ordinary function, so the emission is launched in
                            // viewModelScope. Nothing is emitted once the view model has been
                            // cleared and that scope is cancelled.
                            viewModelScope.launch {
                                // A successful response without text is reported as a failure with
                                // code -1, the same code used for an encoding failure.
                                if (bean.text == null) {
                                    mutableState.emit(
                                        ImageToTextState.ImageToTextFailed(
                                            "image2text error text is null",
                                            -1
                                        )
                                    )
                                    processing = false
                                } else {
                                    mutableState.emit(
                                        ImageToTextState.ImageToTextSuccess(
                                            bean
                                        )
                                    )
                                    processing = true
                                }
                            }
                        }

                        override fun failed(errorCode: Int, errorMsg: String?) {
                            Logger.info("RectCropImageViewModel", "ocr image2text failed consume: ${(System.currentTimeMillis() - startTime)}")
                            viewModelScope.launch {
                                mutableState.emit(
                                    ImageToTextState.ImageToTextFailed(
                                        errorMsg.toString(),
                                        errorCode
                                    )
                                )
                                Logger.error("RectCropImageViewModel", "image2text failed errorCode: $errorCode, errorMsg: $errorMsg")
                                processing = false
                            }
                        }
                    })
            }
        }
    }

    companion object {
    }

}
