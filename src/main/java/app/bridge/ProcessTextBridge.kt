package app.bridge

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import logging.Logger
import mr.g0_2
import uq.i_2
import uq.j_2
import uq.r_2

/**
 * 劫持 PROCESS_TEXT MethodChannel，统一处理查询结果的缓存和分发。
 *
 * 在 "flutter/processtext" 通道上重新设置 handler。
 */
object ProcessTextBridge {

    /**
     * Volatile so a map cached on one thread is seen by queries running on the background task
     * queue.
     */
    @Volatile
    private var queryResultCache: Map<*, *>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun cacheResult(result: Map<*, *>?) {
        queryResultCache = result
    }

    /**
     * 创建劫持通道，覆盖 "flutter/processtext" 通道上的 handler。
     */
    @JvmStatic
    fun setup(engine: FlutterEngine) {
        val messenger = engine.dartExecutor.binaryMessenger

        // Registering this name on the same messenger replaces the handler already there; calls
        // then arrive on a background task queue.
        val channel = j_2(
            messenger,
            /*name=*/ "flutter/processtext",
            /*codec=*/ r_2.b,
            /*taskQueue=*/ messenger.makeBackgroundTaskQueue(),
        )

        channel.e { call, result ->
            handleMethodCall(engine, call, result)
        }
    }

    private fun handleMethodCall(
        engine: FlutterEngine,
        call: i_2,
        result: j_2.d_2,
    ) {
        // processTextAction is moved to the main thread; queryTextActions stays on the background
        // queue.
        when (call.a) {
            "ProcessText.queryTextActions" -> queryTextActions(engine, call, result)
            "ProcessText.processTextAction" -> mainHandler.post { dispatchProcessTextAction(engine, call, result) }
            else -> result.notImplemented()
        }
    }

    /** Dispatch processTextAction to the parsing handler. */
    private fun dispatchProcessTextAction(
        engine: FlutterEngine,
        call: i_2,
        result: j_2.d_2,
    ) {
        engine.processTextChannel.parsingMethodHandler.onMethodCall(call, result)
    }

    private fun queryTextActions(
        engine: FlutterEngine,
        call: i_2,
        result: j_2.d_2,
    ) {
        // Once a map is cached it is answered directly; it is replaced only by the next
        // cacheResult call, and cacheResult(null) clears it.
        queryResultCache?.let {
            result.success(it)
            return
        }

        // done records whether the handler replied before returning; if not, the fallback below
        // answers.
        var done = false
        try {
            engine.processTextChannel.parsingMethodHandler.onMethodCall(
                call,
                object : j_2.d_2 {
                    override fun success(value: Any?) {
                        done = true
                        // A non-map reply is swapped for the g0_2.h() fallback, and that fallback
                        // is cached too.
                        val map = value as? Map<*, *> ?: g0_2.h()
                        cacheResult(map)
                        result.success(map)
                    }

                    // Errors and notImplemented still reply with success, so the caller never
                    // receives a failure from this query.
                    override fun error(code: String, message: String?, details: Any?) {
                        done = true
                        Logger.warn("ProcessTextChannelGuard", "queryTextActions failed: $code $message")
                        result.success(g0_2.h())
                    }

                    override fun notImplemented() {
                        done = true
                        result.success(g0_2.h())
                    }
                }
            )
        } catch (t: Throwable) {
            // A throw is only logged; the done check below still sends a reply.
            Logger.d("ProcessTextChannelGuard", "queryTextActions threw: ${t.message}")
        }

        // 未同步回复时返回空结果
        if (!done) result.success(g0_2.h())
    }
}
