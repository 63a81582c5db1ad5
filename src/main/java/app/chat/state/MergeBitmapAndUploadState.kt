/*
 * Sealed outcome states for a merge-and-upload step: start, success carrying
 * OnceCaptureOutputData, or a failure with no data.
 */
package app.chat.state

import com.torrator.qingyan.bean.OnceCaptureOutputData

sealed class MergeBitmapAndUploadState {
  data object MergeBitmapAndUploadStart : MergeBitmapAndUploadState()

  data class MergeBitmapAndUploadSuccess(
    val data: OnceCaptureOutputData
  ) : MergeBitmapAndUploadState()

  data object MergeBitmapAndUploadFailed : MergeBitmapAndUploadState()
}
