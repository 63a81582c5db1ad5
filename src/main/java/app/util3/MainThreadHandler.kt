/*
 * Wraps one Handler bound to the main Looper so work posted from any thread runs on the main
 * thread.
 */
package app.util3

import android.os.Handler
import android.os.Looper

// 主线程 Handler
class MainThreadHandler {
    // 使用主线程 Looper，确保在主线程执行
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    // 在主线程执行 Runnable
    fun post(runnable: Runnable): Boolean {
        return mainHandler.post(runnable)
    }

    // 延迟在主线程执行 Runnable
    fun postDelayed(runnable: Runnable, delayMillis: Long): Boolean {
        return mainHandler.postDelayed(runnable, delayMillis)
    }

    // 移除未执行的 Runnable
    fun removeCallbacks(runnable: Runnable) {
        // Removal matches the exact Runnable instance, so pass the same object that was posted.
        mainHandler.removeCallbacks(runnable)
    }
}
