/*
 * Sealed states of an image-to-text request, from idle through start to success with data, or
 * failure with a message and code.
 */
package app.chat.state

import com.torrator.qingyan.bean.haipai.ImageToTextData

sealed class ImageToTextState {
  object ImageToTextIdle : ImageToTextState()

  object ImageToTextStart : ImageToTextState()

  data class ImageToTextSuccess(
    val data: ImageToTextData
  ) : ImageToTextState()

  data class ImageToTextFailed(
    val error: String,
    val errorCode: Int
  ) : ImageToTextState()
}
