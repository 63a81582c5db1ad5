/*
 * Turns merge-and-upload progress into UI feedback and the activity's result. A start state shows
 * a loading dialog, and a failure shows a toast and dismisses it. A success wraps the uploaded
 * data as output JSON, returns it with RESULT_OK and finishes the activity.
 */
package com.torrator.qingyan

import android.app.Activity
import android.content.Intent
import app.chat.state.MergeBitmapAndUploadState
import com.torrator.qingyan.bean.CaptureQuestionOutputData
import com.torrator.qingyan.camera.R
import app.dialog.LoadingDialogManager
import kotlinx.coroutines.flow.Flow
import app.logging.Logger
import app.belvonor.CameraReporter
import app.util3.JsonUtils
import app.util3.ToastUtils

class CaptureResultCollector(private val activity: CustomCameraActivity) {

    suspend fun collect(collector: Flow<MergeBitmapAndUploadState>) {
        collector.collect { captureState ->
                if (captureState == MergeBitmapAndUploadState.MergeBitmapAndUploadStart) {
                    // This branch never dismisses the dialog on success; the activity finishes
                    // instead.
                    LoadingDialogManager.getInstance().showCancelable(
                        activity.getFragmentManager(), "上传中...", false
                    )
                } else if (captureState == MergeBitmapAndUploadState.MergeBitmapAndUploadFailed) {
                    ToastUtils.showToastResAsync(R.string.camera_handle_fail_tips)
                    LoadingDialogManager.getInstance().dismiss()
                } else if (captureState is MergeBitmapAndUploadState.MergeBitmapAndUploadSuccess) {
                    try {
                        // Built with the activity's eduSource, true, the string single, the
                        // reporter's pdsId and a one-element list holding the upload result.
                        val data: CaptureQuestionOutputData = CaptureQuestionOutputData(
                            activity.eduSource, true, "single",
                            CameraReporter.pdsId, listOf(captureState.data)
                        )
                        val intent: Intent = Intent()
                        intent.putExtra(
                            "key_output_data", JsonUtils.toJson(data)
                        )
                        // The caller reads the JSON under key_output_data.
                        activity.setResult(
                            Activity.RESULT_OK, intent
                        )
                        activity.finish()
                    } catch (e: Exception) {
                        Logger.e("CustomCameraActivity", "MergeBitmapAndUploadSuccess exception maybe json has problem", e)
                    }
                }
            }
    }
}
