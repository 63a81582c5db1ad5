/*
 * Drives the camera activity from OCR states. OcrStart shows a cancelable loading dialog. Success
 * and failure read the last mode from the view model together with the agent check. NormalMode
 * with a non-special agent returns the image uri to the caller, unless a successful result is a
 * question. Question data on success always goes to cropping. The remaining cases run exit
 * handling and hide the captured picture.
 */
package com.torrator.qingyan

import android.content.Intent
import app.dialog.LoadingDialogManager
import kotlinx.coroutines.flow.FlowCollector
import app.chat.state.CameraMode
import app.chat.state.OcrState
import app.util3.AgentTypeChecker
import app.util3.hide

class RecognitionResultCollector(private val activity: CustomCameraActivity) : FlowCollector<OcrState> {
    override suspend fun emit(value: OcrState) {
        this.activity.invokeTyped(value)
    }

    suspend fun CustomCameraActivity.invokeTyped(value: OcrState) {
        // OcrIdle, and any state not matched below, leaves the screen unchanged.
        if (value != OcrState.OcrIdle) {
            if (value == OcrState.OcrStart) {
                val getInstance = LoadingDialogManager.getInstance()
                // The dialog stays up until a finishing branch dismisses it; the crop branches do
                // not dismiss it here.
                getInstance.showCancelable(fragmentManager = fragmentManager, loadingMsg = "识别中...", false)
            } else if (value is OcrState.OcrSuccess) {
                val value2 = viewModel.lastModeFlow.value
                // The mode is read when the result arrives, not when recognition started.
                if ((value2.mode == CameraMode.NormalMode) && !AgentTypeChecker.isSpecialAgent(agentId = agentId)) {
                    // A question result goes to cropping in either mode branch, carrying the OCR
                    // data and orientation.
                    if (value.data.is_question()) {
                        gotoCropFromPosition(ocrWrapAnswerData = value.data, orientation = value.orientation)
                    } else {
                        val getInstance2 = LoadingDialogManager.getInstance()
                        getInstance2.dismiss()
                        val data = Intent().setData(value.uri)
                        // -1 is Activity.RESULT_OK; the caller gets the image uri as the intent
                        // data.
                        setResult(-1, data)
                        finish()
                    }
                } else if (value.data.is_question()) {
                    gotoCropFromPosition(ocrWrapAnswerData = value.data, orientation = value.orientation)
                } else {
                    val getInstance3 = LoadingDialogManager.getInstance()
                    getInstance3.dismiss()
                    // The activity stays open: exit handling runs and the captured picture view is
                    // hidden.
                    onExitRequested()
                    hide(view = binding.ivCapturedPic)
                }
            } 
            else if (value is OcrState.OcrFailed) {
                // Failure uses the same mode and agent test as success, so in normal mode the
                // image is still returned as an OK result.
                val value3 = viewModel.lastModeFlow.value
                if ((value3.mode == CameraMode.NormalMode) && !AgentTypeChecker.isSpecialAgent(agentId = agentId)) {
                    val getInstance4 = LoadingDialogManager.getInstance()
                    getInstance4.dismiss()
                    val data2 = Intent().setData(value.uri)
                    setResult(-1, data2)
                    finish()
                } else {
                    val getInstance5 = LoadingDialogManager.getInstance()
                    getInstance5.dismiss()
                    onExitRequested()
                    hide(view = binding.ivCapturedPic)
                }
            }
        }
    }
}
