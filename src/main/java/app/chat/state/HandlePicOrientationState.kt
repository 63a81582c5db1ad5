/*
 * Sealed states of a picture-orientation step; both success and failure carry the Uri, so either
 * outcome identifies its picture.
 */
package app.chat.state

import android.net.Uri

sealed class HandlePicOrientationState {
  data object HandlePicOrientationStart : HandlePicOrientationState()
  data class HandlePicOrientationSuccess(
    val uri: Uri
  ) : HandlePicOrientationState()

  data class HandlePicOrientationFailed(
    val uri: Uri
  ) : HandlePicOrientationState()
}
