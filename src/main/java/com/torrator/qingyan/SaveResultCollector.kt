/*
 * Shows a cancelable loading dialog while the picture orientation is being handled. When that
 * handling ends, it dismisses the dialog and finishes the activity, returning the state's uri as
 * the intent data. Any other HandlePicOrientationState value is ignored.
 */
package com.torrator.qingyan

import android.app.Activity
import android.content.Intent
import app.dialog.LoadingDialogManager
import kotlinx.coroutines.flow.FlowCollector
import app.chat.state.HandlePicOrientationState

class SaveResultCollector(private val activity: CustomCameraActivity) : FlowCollector<HandlePicOrientationState> {
    override suspend fun emit(value: HandlePicOrientationState) {
        this.activity.invokeTyped(value)
    }

    /**
     * Success and failure both finish with RESULT_OK and the value's uri, so the caller
     * cannot tell them apart.
     */
    suspend fun CustomCameraActivity.invokeTyped(value: HandlePicOrientationState) {
        // Start is matched by equality, while both end states are matched by type because each
        // carries a uri.
        if (value == HandlePicOrientationState.HandlePicOrientationStart) {
            LoadingDialogManager.getInstance().showCancelable(fragmentManager, "处理中...", false)
        } else if (value is HandlePicOrientationState.HandlePicOrientationFailed) {
            LoadingDialogManager.getInstance().dismiss()
            val data = Intent().setData(value.uri)
            setResult(Activity.RESULT_OK, data)
            // setResult is called before finish, so the result is delivered to the caller.
            finish()
        } else if (value is HandlePicOrientationState.HandlePicOrientationSuccess) {
            LoadingDialogManager.getInstance().dismiss()
            val data = Intent().setData(value.uri)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }
}
