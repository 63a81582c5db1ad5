/*
 * Counts started activities to detect the app entering the foreground, and tracks login state to
 * detect a change from logged out to logged in. Either event, seen at the next resume, schedules
 * two delayed capture attempts on the main looper. While logged out, a code is only stored, and a
 * login toast appears at most once. After login the stored code is still pending, so the capture
 * returns true and the consumer sends it.
 */
package app.taskshare

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.logging.Logger
import app.util3.AppConfig
import app.util3.ToastUtils

/**
 * 全局 Activity 生命周期观察器：App 回到前台或登录成功后，在下一次 onResume 时延迟读取剪贴板并尝试消费口令。
 */
internal class TaskShareLifecycleObserver : Application.ActivityLifecycleCallbacks {

    /**
     * Counts activities that have started but not yet stopped; a change from 0 to 1 is treated as
     * entering the foreground.
     */
    private var startedActivityCount = 0
    /**
     * Set on entering the foreground and cleared by the next onActivityResumed.
     */
    private var foregroundPending = false
    // 记录上次观察到的登录状态，用于在 onActivityResumed 检测 false→true 转换。
    private var lastLoggedIn: Boolean = AppConfig.getInstance().isLoggedIn()

    /**
     * 未登录时只捕获口令并至多提示一次登录，返回 false 不触发消费；已登录时返回捕获结果。
     */
    private fun tryCapture(activity: Activity): Boolean {
        if (!AppConfig.getInstance().hasAgreedPrivacy(activity.applicationContext)) {
            Logger.d(TAG, "skip capture: privacy agreement not accepted")
            return false
        }
        if (!AppConfig.getInstance().isLoggedIn()) {
            // Recording the logged-out state lets the first resume after login see a false-to-true
            // change and schedule a capture.
            lastLoggedIn = false
            if (TaskShareClipboard.isLoginPromptShown(activity)) {
                Logger.d(TAG, "skip capture: user not logged in, login prompt already shown")
                return false
            }
            // The result is ignored here; any matched code is kept as pending until the user logs
            // in.
            TaskShareClipboard.tryCaptureFromClipboard(activity)
            if (TaskShareClipboard.hasPendingCode(activity) && TaskShareClipboard.tryMarkLoginPromptShown(activity)) {
                ToastUtils.showToastAsync("检测到口令，登录后解锁奖励")
            }
            // Returning false keeps scheduleCapture from calling the consumer while logged out.
            return false
        }
        return TaskShareClipboard.tryCaptureFromClipboard(activity)
    }

    private fun scheduleCapture(activity: Activity, reason: String?) {
        Logger.d(TAG, "schedule clipboard capture, reason=$reason activity=${activity.javaClass.simpleName}")
        val handler = Handler(Looper.getMainLooper())
        // captured 记录第一次尝试是否已触发消费，避免第二次尝试重复消费。
        var captured = false
        handler.postDelayed({
            captured = tryCapture(activity)
            if (captured) TaskShareConsumer.tryConsume(activity)
        }, 150L)
        // Both posts run in order on the main looper, so this one sees the value written at 150
        // ms. It retries only when that attempt returned false, for example when no clip was
        // available yet.
        handler.postDelayed({
            if (!captured && tryCapture(activity)) {
                TaskShareConsumer.tryConsume(activity)
            }
        }, 300L)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // 检测 false→true 登录跃迁；仅在回到前台或登录成功时调度剪贴板捕获。
        val currentLoggedIn = AppConfig.getInstance().isLoggedIn()
        val loginTransition = !lastLoggedIn && currentLoggedIn
        lastLoggedIn = currentLoggedIn
        if (foregroundPending || loginTransition) {
            // When both triggers hold at once, one capture is scheduled and logged as foreground.
            val reason = if (foregroundPending) "foreground" else "login_success"
            foregroundPending = false
            scheduleCapture(activity, reason)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        val wasBackground = startedActivityCount == 0
        startedActivityCount++
        if (wasBackground) {
            foregroundPending = true
            Logger.d(TAG, "App entered foreground (activity=${activity.javaClass.simpleName}), will capture on resume")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going below zero when a stop arrives without a counted
        // start.
        if (startedActivityCount > 0) {
            startedActivityCount--
        }
    }

    companion object {
        private const val TAG = "TaskShare"
    }
}
