/*
 * Sealed states of an OCR request; success and failure both keep the source Uri, and success also
 * records an orientation value.
 */
package app.chat.state

import android.net.Uri
import com.torrator.qingyan.bean.QuestionPositionData

sealed class OcrState {
  object OcrIdle : OcrState()

  object OcrStart : OcrState()

  data class OcrSuccess(
    val data: QuestionPositionData,
    val uri: Uri,
    val orientation: Int
  ) : OcrState()

  data class OcrFailed(
    val error: String,
    val errorCode: Int,
    val uri: Uri
  ) : OcrState()
}
