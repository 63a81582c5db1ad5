/*
 * Launches Flutter screens onto a single FlutterEngine kept in FlutterEngineCache, and answers the
 * "common" method channel that Dart uses to reach native services. obtainManager returns one
 * shared manager and refreshes its weak activity reference on every call. pushRoute then fetches
 * or creates the engine and starts a cached-engine activity carrying the route. Engines are
 * created only in getOrCreateEngine, which attaches the channel handlers before caching;
 * schedulePreWarm funnels into the same path after a 3s delay and a main-thread idle moment.
 * Flutter log calls are handed to one background thread, which alone touches the rate-window
 * counters.
 */
package com.torrator.qingyan.flutter

import app.util3.VibrateUtils
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.agent.ApmInitializer
import app.bridge.ProcessTextBridge
import app.bridge.RequestHeaders
import app.bridge.UtReporter
import app.logging.Logger
import app.util3.Analytics
import app.util3.AppConfig
import app.util3.AppContext
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Building an instance creates or reuses the engine at once, so a pre-warmed engine makes this a
 * cache hit.
 */
class FlutterRouterManager(
    val engineId: String,
    activity: Activity,
    val flutterEngineGroup: FlutterEngineGroup
) {
    /**
     * It is a var so obtainManager can point the shared instance at the newest activity, and weak
     * so the singleton never keeps a closed activity alive.
     */
    private var activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * The application context is used for engine creation so the engine is not tied to this
     * activity's lifetime.
     */
    private val appContext = activity.applicationContext

    private var engine: FlutterEngine = getOrCreateEngine(engineId, appContext, flutterEngineGroup)

    companion object {
        private const val TAG = "FlutterRouterManager"

        // log 汇总
        private val executor: ExecutorService by lazy {
            // With one thread, batches are processed in submission order and the counter fields
            // need no lock. Being a daemon, the thread does not keep the process alive, and lazy
            // means it starts only with the first submitted batch.
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "flutter-log-report").apply {
                    priority = Thread.MIN_PRIORITY
                    isDaemon = true
                }
            }
        }

        // 默认 Engine 的 ID（固定使用全局唯一的 cached engine）
        private const val DEFAULT_ENGINE_ID = "com.torrator.qingyan"

        // Volatile lets obtainManager read the instance outside the lock and still see a fully
        // built manager.
        @Volatile
        private var instance: FlutterRouterManager? = null

        // The cache lookup and put are not locked; the pre-warm path reaches here from the main
        // looper's idle handler.
        fun getOrCreateEngine(
            engineId: String,
            context: Context,
            flutterEngineGroup: FlutterEngineGroup
        ): FlutterEngine {
            var result = FlutterEngineCache.getInstance().get(engineId)
            if (result == null) {
                // 缓存中不存在时再进行创建，避免重复创建 Engine
                Log.d(TAG, "getEngineCacheInstance: creating NEW engine id=${engineId}")
                // A null entrypoint makes the group run the default Dart entrypoint; engines from
                // one group share resources.
                result = flutterEngineGroup.createAndRunEngine(context.applicationContext, null)
                // Handlers are attached only on the create branch, so a reused engine keeps the
                // ones set when it was created.
                registerChannel(result)
                // Caching happens after registration, so any later lookup gets an engine whose
                // channels are already wired.
                FlutterEngineCache.getInstance().put(engineId, result)
            } else {
                Log.d(
                    TAG,
                    "getEngineCacheInstance: REUSING cached engine id=${engineId} " +
                        "dartReady=${result.dartExecutor.isExecutingDart}"
                )
            }
            return result
        }

        // 通知 Flutter 侧用户已登出
        @JvmStatic
        fun logoutFlutter() {
            // Only the default-id engine is told. If neither a manager nor pre-warm has created it
            // yet, the logout is dropped rather than queued.
            val flutterEngine = FlutterEngineCache.getInstance().get(DEFAULT_ENGINE_ID)
            if (flutterEngine == null) {
                Logger.i(TAG, "notifyLogout ignored because FlutterEngine is unavailable.")
                return
            }
            val args = mapOf(
                "reason" to "manual",
                "timestamp" to System.currentTimeMillis(),
            )
            Logger.i(TAG, "notify Flutter logout: $args")
            // Fire-and-forget: no result callback is passed, so Dart's reply or failure is not
            // observed.
            MethodChannel(flutterEngine.dartExecutor, "agentMore").invokeMethod("onLogout", args)
        }

        // Only the first call builds the instance, so its engine group wins; later calls just swap
        // in their activity. Example: A obtains first, then B gets the same manager with
        // activityRef now B.
        fun obtainManager(activity: Activity, flutterEngineGroup: FlutterEngineGroup): FlutterRouterManager {
            val result = instance ?: synchronized(this) {
                instance ?: FlutterRouterManager(DEFAULT_ENGINE_ID, activity, flutterEngineGroup).also { instance = it }
            }
            // Runs outside the lock on every call, including the first.
            result.setActivityRef(activity)
            return result
        }

        // ProcessTextBridge is set up before the "common" handler, both once per newly created
        // engine.
        private fun registerChannel(flutterEngine: FlutterEngine) {
            ProcessTextBridge.setup(flutterEngine)
            MethodChannel(flutterEngine.dartExecutor, "common")
                .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                    handleMethodCall(call, result)
                }
        }

        // Flutter 引擎预热：延迟 3s 后在主线程空闲时静默创建共享引擎，已缓存则跳过。
        // 最终都进 getOrCreateEngine 的同一缓存，避免重复创建。

        // 空闲时预热共享 FlutterEngine。
        private fun scheduleIdlePreWarm(context: Context, flutterEngineGroup: FlutterEngineGroup) {
            // Reached from a main-looper Handler, so myQueue is the main queue and the work waits
            // until the UI thread has nothing else pending.
            Looper.myQueue().addIdleHandler {
                preWarmSharedEngine(context, flutterEngineGroup)
            }
        }

        // 延迟预热共享 FlutterEngine。
        @JvmStatic
        fun schedulePreWarm(context: Context, flutterEngineGroup: FlutterEngineGroup?) {
            // Both checks run at schedule time; if an engine appears during the 3s delay,
            // getOrCreateEngine later just reuses it.
            if (flutterEngineGroup == null) return
            if (FlutterEngineCache.getInstance().get(DEFAULT_ENGINE_ID) != null) return
            // Capturing the application context avoids holding the caller's activity for the
            // delay.
            val appContext = context.applicationContext
            Handler(Looper.getMainLooper()).postDelayed({
                scheduleIdlePreWarm(appContext, flutterEngineGroup)
            }, 3000)
        }

        // 在空闲回调中创建共享引擎
        private fun preWarmSharedEngine(context: Context, flutterEngineGroup: FlutterEngineGroup): Boolean {
            // Any Throwable is caught so a failed creation cannot crash the idle callback; nothing
            // is cached, so a later pushRoute tries again.
            try {
                getOrCreateEngine(DEFAULT_ENGINE_ID, context, flutterEngineGroup)
                Logger.i(TAG, "preWarmSharedEngine: shared engine ready")
            } catch (t: Throwable) {
                Logger.w(TAG, "preWarmSharedEngine failed: ${t.message}")
            }
            return false // one-shot idle handler，处理完即移除
        }

        // ================= Log 批量上报 =================

        // 日志在单线程后台执行器中处理。
        private fun submitLogs(entries: List<Map<String, Any?>>) {
            // An empty list posts no task and so never starts the executor thread.
            if (entries.isEmpty()) return
            executor.execute {
                processLogEntries(entries)
            }
        }

        // 写入本地日志并统计各 tag 的条数。
        private fun processLogEntries(entries: List<Map<String, Any?>>) {
            // Entries may lack keys or carry wrong types; each as? cast falls back to the same
            // defaults reportLog uses.
            for (entry in entries) {
                val level = entry["level"] as? String ?: "debug"
                val tag = entry["tag"] as? String ?: "Flutter"
                var message = (entry["message"] as? String).orEmpty()
                val extra = entry["extra"] as? Map<*, *>
                // Example: message "x" with extra {a=1} is logged as "x | extra={a=1}".
                if (extra != null && extra.isNotEmpty()) {
                    message += " | extra=$extra"
                }
                try {
                    // Example: level "warn" and tag "net" are logged as "WARN" under
                    // "Flutter_net".
                    Logger.log(level.uppercase(Locale.ROOT), "Flutter_$tag", message)
                } catch (_: Throwable) {
                    // 本地 logger 异常不应影响主业务
                }
                // The tag is counted even when the logger threw.
                tagCounts[tag] = (tagCounts[tag] ?: 0) + 1
            }
            // 累计条数，窗口结束时按阈值输出总数与 top N tag，便于定位"哪些 tag 在打日志"。
            countLogs(entries.size)
        }

        // 每 10s 检查一次，条数达到阈值时输出总数与 top N tag。限流规则见常量注释。
        private fun countLogs(batchSize: Int) {
            // The window opens with the first batch and is checked only when a batch arrives, so
            // it can run longer than 10s. Example: 120 entries at 0s and 200 at 12s give total 320
            // over 12000ms, which meets the threshold and triggers the alert. The closing batch
            // counts toward the old window.
            val now = System.currentTimeMillis()
            if (rateWindowStart == 0L) rateWindowStart = now
            logCount += batchSize

            val elapsed = now - rateWindowStart
            if (elapsed < RATE_WINDOW_MS) return

            val total = logCount
            // Below the threshold the window is still reset, only without an alert.
            if (total >= RATE_ALERT_THRESHOLD) {
                // top N tag，按数量降序
                val top = tagCounts.entries.sortedByDescending { it.value }.take(RATE_TOP_TAG_LIMIT)
                val tag = top.joinToString(", ") { "${it.key}=${it.value}" }
                Logger.alert(
                    TAG,
                    "[LOG_RATE] Flutter 日志高频：$total 条 / ${elapsed}ms，top tags: $tag。请排查是否有 build/每帧路径在打日志。",
                )
            }
            // 重置窗口
            rateWindowStart = now
            logCount = 0
            tagCounts.clear()
        }

        // These three fields are read and written only from the executor thread.
        private var rateWindowStart = 0L
        private var logCount = 0
        private val tagCounts = HashMap<String, Int>()

        // 采集 Android 设备的性能相关特征：
        //  - lowRam: ActivityManager.isLowRamDevice() — Android 官方定义的低内存设备
        //  - totalMemMb: 物理内存（MB）
        //  - cpuCores: CPU 核心数
        //  - maxCpuKhz: 各核心最大频率的最大值，频率较低常对应低端 SoC
        private fun getDevicePerformanceInfo(): Map<String, Any> {
            // Memory reads share one try; on failure lowRam stays false and totalMemMb stays 0.
            val ctx = AppContext.getInstance().getContext()
            var lowRam = false
            var totalMemMb = 0L
            try {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                lowRam = am.isLowRamDevice
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                // Example: a totalMem of 8589934592 bytes gives 8192 MB.
                totalMemMb = mi.totalMem / (1024L * 1024L)
            } catch (t: Throwable) {
                Logger.w(TAG, "read memory info failed: ${t.message}")
            }

            // Unreadable or non-numeric frequency files count as 0, so maxCpuKhz 0 means no core's
            // file could be read.
            val cores = Runtime.getRuntime().availableProcessors()
            var maxKhz = 0L
            for (i in 0 until cores) {
                val freq = try {
                    File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                        .readText().trim().toLongOrNull() ?: 0L
                } catch (_: Throwable) {
                    0L
                }
                // Keeps the highest value across cores, in kHz as stored in sysfs.
                if (freq > maxKhz) maxKhz = freq
            }

            // Returned to Dart as is, so values stay Boolean, Long, Int or String, which the
            // standard method codec carries.
            return mapOf(
                "lowRam" to lowRam,
                "totalMemMb" to totalMemMb,
                "cpuCores" to cores,
                "maxCpuKhz" to maxKhz,
                "sdkInt" to Build.VERSION.SDK_INT,
                "model" to Build.MODEL,
                "brand" to Build.BRAND,
            )
        }

        // 单条上报长度上限，超出会被截断。
        private const val CRASH_MSG_MAX_LEN = 1024

        // 日志高频告警窗口：若 RATE_WINDOW_MS 内累计日志条数 >= RATE_ALERT_THRESHOLD，会本地 warn 一条统计。
        private const val RATE_WINDOW_MS = 10_000L
        // Compared with >=, so exactly 300 entries in a window triggers the alert.
        private const val RATE_ALERT_THRESHOLD = 300
        private const val RATE_TOP_TAG_LIMIT = 5

        // 兜底解析 flutter stack 文本，避免原始 stack 信息在错误上报中丢失。
        //
        // flutter stack 格式形如：
        //   #0      Foo.bar (package:ropin/foo.dart:120:5)
        //   #1      _InternalMain (dart:ui/hooks.dart:123:13)
        //
        // 最多解析 50 帧；没有匹配到的整行直接丢弃，不影响已解析的行。
        private fun parseStackTraceElements(stackText: String?): Array<StackTraceElement> {
            // An empty result makes reportCrash leave the Throwable's own stack in place.
            if (stackText.isNullOrEmpty()) return emptyArray()
            // Groups capture the method text, the location up to the last line:column pair, and
            // the line number; the column is ignored. Example: "#0 Foo.bar
            // (package:ropin/foo.dart:120:5)" yields "Foo.bar", "package:ropin/foo.dart" and 120.
            val regex = Regex("""#\d+\s+(.+?)\s+\((.+):(\d+):\d+\)""")
            val list = ArrayList<StackTraceElement>()
            for (line in stackText.lines()) {
                val match = regex.find(line.trim()) ?: continue
                val (cls, file, lineNum) = match.destructured
                // A line number too large for Int skips that line.
                val ln = lineNum.toIntOrNull() ?: continue
                // The Dart URI fills the declaring-class slot, the whole symbol the method slot,
                // and the text after the last slash ("foo.dart") the file name.
                list += StackTraceElement(file, cls, file.substringAfterLast('/'), ln)
                // The cap is checked after adding, so at most 50 frames are returned.
                if (list.size >= 50) break
            }
            return list.toTypedArray()
        }

        // 上报 Flutter 侧错误到火山 MonitorCrash，未初始化则静默跳过
        private fun reportCrash(errorMsg: String?, stack: String?) {
            // A stack without a message is not reported; if monitorCrash is null, nothing happens.
            if (errorMsg.isNullOrEmpty()) return
            val monitorCrash = ApmInitializer.monitorCrash ?: return
            try {
                // Both the exception message and the reported message are truncated, while the
                // local log keeps the full text.
                val exception = Throwable(truncate(errorMsg))
                val frames = parseStackTraceElements(stack)
                // With no parsed frames, the exception keeps the stack captured at construction,
                // which points into this native code.
                if (frames.isNotEmpty()) exception.stackTrace = frames
                monitorCrash.reportCustomErr("FlutterError", truncate(errorMsg), exception)
            } catch (t: Throwable) {
                Logger.w(TAG, "report flutter crash to volc failed: ${t.message}")
            }
        }

        // 下发到火山 SDK 前截断字符串。
        private fun truncate(s: String, maxLen: Int = CRASH_MSG_MAX_LEN): String =
            if (s.length > maxLen) s.take(maxLen) else s

        // 处理 Flutter 侧调用
        private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when {
                "onError" == call.method -> {
                    val errorMsg = call.argument<String>("errorMsg")
                    val stack = call.argument<String>("stack")
                    if (!errorMsg.isNullOrEmpty()) {
                        // 本地日志保留完整内容
                        Logger.w(TAG, errorMsg)
                    }
                    if (!stack.isNullOrEmpty()) {
                        Logger.w(TAG, stack)
                    }
                    // 上报到火山 MonitorCrash；SDK 未初始化或失败时静默跳过，不阻塞业务。上报给服务端的内容依旧走截断。
                    reportCrash(errorMsg, stack)
                    // reportCrash catches its own failures, so Dart always gets true here.
                    result.success(true)
                }
                "getBaseUrl" == call.method -> {
                    result.success(AppConfig.getInstance().baseUrl)
                }
                "getBaseH5Url" == call.method -> {
                    result.success(AppConfig.getInstance().baseUrl)
                }
                "getHttpRequestParams" == call.method -> {
                    // Dart receives the string form of the headers object, not a map.
                    val headers = RequestHeaders.buildHeaders().toString()
                    result.success(headers)
                }
                "getDevicePerformanceInfo" == call.method -> {
                    result.success(getDevicePerformanceInfo())
                }
                // Flutter 埋点经由 [UtReporter] 上报。
                "track" == call.method -> {
                    // The whole MethodCall is passed on; the null reply is sent after report
                    // returns.
                    UtReporter.getInstance().report(call)
                    result.success(null)
                }
                // 返回原生公共埋点参数（Dart 侧 getTrackingCommonParams）。
                "getTrackingCommonParams" == call.method -> {
                    Log.d("Tracking", "getTrackingCommonParams called from common channel")
                    result.success(UtReporter.getInstance().getBaseParams())
                }
                // Flutter 侧触发的震动反馈。
                "vibrate" == call.method -> {
                    val ctx = AppContext.getInstance().getContext()
                    VibrateUtils.vibrate(ctx)
                    result.success(null)
                }
                // Flutter Logger 上报（单条与批量共用）。原生侧异步写本地 + 每 10s 汇总 tag 频次，命中高频阈值
                // 时打一条统计 warn（不打原始日志）。fire-and-forget 模式同样适用于批量通道。
                "reportLog" == call.method -> {
                    // Missing arguments get the same defaults processLogEntries applies.
                    val level = call.argument<String>("level")
                    val tag = call.argument<String>("tag")
                    val message = call.argument<String>("message")
                    val logEntry = mapOf(
                        "level" to (level ?: "debug"),
                        "tag" to (tag ?: "Flutter"),
                        "message" to (message ?: ""),
                        "extra" to call.argument<Any>("extra"),
                    )
                    // The reply is sent before queueing, so Dart never waits on disk writes and
                    // always gets true.
                    result.success(true)
                    // 与批量上报共用处理逻辑
                    submitLogs(listOf(logEntry))
                }
                "reportLogBatch" == call.method -> {
                    val logs = call.argument<List<Map<String, Any?>>>("logs")
                    // The reply comes before the empty check, so a missing or empty list still
                    // answers true.
                    result.success(true)
                    // This return leaves handleMethodCall, not just the when branch.
                    if (logs.isNullOrEmpty()) return
                    submitLogs(logs)
                }
            }
        }
    }

    // 检查 Activity 是否可用
    private fun getActivity(): Activity? {
        // Returns null when the activity was collected, is finishing or is destroyed, so callers
        // never start screens from a dead activity.
        val ctx = activityRef.get()
        return if (ctx != null && !ctx.isFinishing && !ctx.isDestroyed) ctx else null
    }

    // 设置 Activity 引用（避免内存泄漏）
    private fun setActivityRef(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * The engine is fetched again on each push, so an engine dropped from the cache is recreated
     * under engineId before the intent names it. A flag of 0 adds no intent flags.
     */
    fun pushRoute(
        activityCls: Class<out FlutterFragmentActivity>,
        pendingRoute: String,
        backgroundMode: FlutterActivityLaunchConfigs.BackgroundMode,
        flag: Int
    ) {
        val activity = getActivity() ?: run {
            Logger.w(TAG, "push FlutterFragmentActivity ignored because activity is unavailable.")
            return
        }

        val engine = getOrCreateEngine(engineId, appContext, flutterEngineGroup)
        // 打印引擎状态，dartReady 可区分冷/暖启动。
        val dartReady = engine.dartExecutor?.isExecutingDart ?: false
        Log.d(
            TAG,
            "push: engineId=$engineId engine=${engine != null} " +
                "dartReady=$dartReady " +
                "backgroundMode=$backgroundMode " +
                "pendingRoute=$pendingRoute",
        )
        // The intent refers to the engine only by id, so the started activity attaches to the
        // engine cached under engineId.
        val intent = FlutterFragmentActivity.CachedEngineIntentBuilder(activityCls, engineId)
            .backgroundMode(backgroundMode)
            .build(activity)
        if (flag != 0) {
            intent.addFlags(flag)
        }
        // 传递路由信息
        intent.putExtra("pendingRoute", pendingRoute)
        activity.startActivity(intent)
    }
}
