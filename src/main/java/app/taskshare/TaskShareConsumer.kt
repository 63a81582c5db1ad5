/*
 * Sends the stored pending code for verification. On success, and on every failure status, it
 * moves the code from the pending key to the last-consumed key and clears it from the clipboard. A
 * volatile verifying flag keeps a second call from sending while a request is outstanding, and
 * both callbacks reset that flag first. The status code only decides whether a toast follows.
 */
package app.taskshare

import android.app.Activity
import com.torrator.qingyan.bean.taskshare.VerifyTaskShareCodeResult
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.verifyTaskShareCode
import app.util3.ToastUtils
import app.logging.Logger

/**
 * 发起口令校验，并按返回的状态码清除待消费口令。
 */
internal object TaskShareConsumer {

    private const val TAG = "TaskShare"

    @Volatile
    private var verifying: Boolean = false

    fun tryConsume(activity: Activity) {
        Logger.d(TAG, "tryConsume invoked from activity=${activity.javaClass.simpleName}")
        if (verifying) {
            Logger.d(TAG, "skip: already verifying")
            return
        }
        val prefs = TaskShareClipboard.getPrefs(activity)
        // Reads the same file and key that the capture side writes, so nothing is sent until a
        // code has been captured.
        val code = prefs.getString(TaskShareClipboard.KEY_PENDING_CODE, null)
        if (code.isNullOrEmpty()) {
            Logger.d(TAG, "skip: no pending code in SharedPreferences")
            return
        }
        // Set before enqueueing, so a call that arrives before a callback runs returns early.
        verifying = true
        Logger.i(TAG, "→ POST verify_code, request body: {\"code\":\"$code\"}")
        verifyTaskShareCode(code).enqueue(object : AMRetrofitCallback<VerifyTaskShareCodeResult>() {
            override fun success(data: VerifyTaskShareCodeResult?) {
                verifying = false
                Logger.i(TAG, "← verify_code SUCCESS, response: task_id=${data?.task_id} invitee_reward_points=${data?.invitee_reward_points} reward_expires_at=${data?.reward_expires_at}")
                // Storing the code as last consumed makes later captures of the same clip skip it.
                markConsumed(activity, code)
                ToastUtils.showToastAsync("成功助力，恭喜获得${data?.invitee_reward_points ?: 0}积分~")
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                verifying = false
                Logger.w(TAG, "← verify_code FAILED, status=$errorCode msg=$errorMsg")
                // 部分状态码只静默清除，不弹 Toast
                when (errorCode) {
                    4001,
                    4002,
                    4003,
                    4004,
                    4006,
                    4008 -> {
                        markConsumed(activity, code)
                        Logger.i(TAG, "silent clear pending for status $errorCode (code=$code)")
                    }
                    4005 -> {
                        markConsumed(activity, code)
                        ToastUtils.showToastAsync("仅新用户可以进行助力")
                    }
                    4007 -> {
                        markConsumed(activity, code)
                        ToastUtils.showToastAsync("助力次数已超限")
                    }
                    else -> {
                        markConsumed(activity, code)
                        Logger.w(TAG, "clear pending after verify failed: status=$errorCode msg=$errorMsg (code=$code)")
                    }
                }
            }
        })
    }

    /**
     * 清除待消费口令并记为已消费，随后在剪贴板仍持有该口令时将其清空。
     */
    internal fun markConsumed(activity: Activity, code: String) {
        // The pending removal and the last-consumed record are written in a single edit.
        try {
            val prefs = TaskShareClipboard.getPrefs(activity)
            prefs.edit()
                .remove(TaskShareClipboard.KEY_PENDING_CODE)
                .putString(TaskShareClipboard.KEY_LAST_CONSUMED_CODE, code)
                .apply()
            Logger.d(TAG, "markConsumed: pending cleared, consumed=$code")
        } catch (t: Throwable) {
            Logger.w(TAG, "markConsumed failed: ${t.message}")
        }
        // This runs outside the try, so the clipboard is still checked when the preference edit
        // throws. It is cleared only if the clip still yields this code.
        TaskShareClipboard.clearClipboard(activity, code)
    }
}
