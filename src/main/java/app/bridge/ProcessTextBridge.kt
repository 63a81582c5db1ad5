/*
 * Replaces the handler on the "flutter/processtext" method channel. Text-action queries are
 * answered from a process-wide cache, and running an action is sent to the main thread. setup
 * builds the channel on a background task queue, so handleMethodCall runs off the main thread.
 * queryTextActions replies from queryResultCache when it is set; otherwise it asks the engine's
 * own parsing handler and caches its map reply. dispatchProcessTextAction is posted to mainHandler
 * before it reaches the same parsing handler.
 */
package app.bridge

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import app.logging.Logger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

/**
 * 劫持 PROCESS_TEXT MethodChannel，统一处理查询结果的缓存和分发。
 *
 * 在 "flutter/processtext" 通道上重新设置 handler。
 */
object ProcessTextBridge {

    /**
     * Volatile because it is written on the background task queue and may be read or set from
     * other threads through cacheResult; null means nothing is cached.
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

        // Setting a handler on this channel name replaces any handler set earlier for the same
        // name on this messenger, and a later registration would replace this one.
        val channel = MethodChannel(
            messenger,
            /*name=*/ "flutter/processtext",
            /*codec=*/ StandardMethodCodec.INSTANCE,
            /*taskQueue=*/ messenger.makeBackgroundTaskQueue(),
        )

        channel.setMethodCallHandler { call, result ->
            handleMethodCall(engine, call, result)
        }
    }

    private fun handleMethodCall(
        engine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Unknown method names get notImplemented; processTextAction is posted to the main looper
        // because this handler runs on the background queue.
        when (call.method) {
            "ProcessText.queryTextActions" -> queryTextActions(engine, call, result)
            "ProcessText.processTextAction" -> mainHandler.post { dispatchProcessTextAction(engine, call, result) }
            else -> result.notImplemented()
        }
    }

    /** Dispatch processTextAction to the parsing handler. */
    private fun dispatchProcessTextAction(
        engine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        engine.processTextChannel.parsingMethodHandler.onMethodCall(call, result)
    }

    private fun queryTextActions(
        engine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Any cached map, including an empty one, skips the lookup; calling cacheResult(null) is
        // how a fresh query is forced.
        queryResultCache?.let {
            result.success(it)
            return
        }

        // done records whether the delegate replied before onMethodCall returned.
        var done = false
        try {
            engine.processTextChannel.parsingMethodHandler.onMethodCall(
                call,
                object : MethodChannel.Result {
                    override fun success(value: Any?) {
                        done = true
                        // A non-map reply is swapped for the emptyMap() fallback, and that fallback
                        // is cached too.
                        val map = value as? Map<*, *> ?: emptyMap<Any, Any>()
                        cacheResult(map)
                        result.success(map)
                    }

                    // Errors and notImplemented become an empty-map success and, unlike the
                    // success path, are not cached, so the next query tries the delegate again.
                    override fun error(code: String, message: String?, details: Any?) {
                        done = true
                        Logger.warn("ProcessTextChannelGuard", "queryTextActions failed: $code $message")
                        result.success(emptyMap<String, Any>())
                    }

                    override fun notImplemented() {
                        done = true
                        result.success(emptyMap<String, Any>())
                    }
                }
            )
        } catch (t: Throwable) {
            // A thrown exception is only logged; done stays false unless a reply came first, so
            // the fallback below answers with an empty map.
            Logger.d("ProcessTextChannelGuard", "queryTextActions threw: ${t.message}")
        }

        // 未同步回复时返回空结果
        if (!done) result.success(emptyMap<String, Any>())
    }
}
