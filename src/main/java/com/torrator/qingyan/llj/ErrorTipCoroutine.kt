/*
 * Handles an error code and tag by sending one analytics page view and showing a matching error
 * tip on the activity.
 */
package com.torrator.qingyan.llj

import app.util3.Analytics
import com.torrator.qingyan.R
import kotlinx.coroutines.CoroutineScope

class ErrorTipCoroutine(
    private val code: Int,
    private val tag: String,
    private val activity: LLJCallActivity,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only code 99 does anything; any other code returns without logging analytics or showing
        // an error.
        if (code == 99) {
            // Tag "16" logs ctvl "break" and shows the no-internet tip; any other tag logs "fail"
            // and shows the common error tip.
            if (tag == "16") {
                Analytics.getInstance().sendPageViewWithParams(
                    "celebrity", mapOf(
                        "ct" to "room_status_pop",
                        "ctvl" to "break",
                        "asid" to LLJAsidManager.getAsid(LLJPage.Call),
                    )
                )
                activity.showError(activity.getString(R.string.llj_call_no_internet_tips))
            } else {
                Analytics.getInstance().sendPageViewWithParams(
                    "celebrity", mapOf(
                        "ct" to "room_status_pop",
                        "ctvl" to "fail",
                        "asid" to LLJAsidManager.getAsid(LLJPage.Call),
                    )
                )
                activity.showError(activity.getString(R.string.llj_call_common_error_tips))
            }
        }
    }
}
