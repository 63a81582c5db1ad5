/*
 * Reads the primary clip, strips invisible characters and pulls out a twelve-character code that
 * follows ":/". The code is stored under a pending key in a private preferences file that the
 * consumer and the lifecycle observer also read. Capture checks, in order, the privacy agreement,
 * a 30-second debounce, an existing pending code and the last consumed code. Clearing pending
 * state also resets the debounce. The clipboard is cleared only while it still yields the consumed
 * code.
 */
package app.taskshare

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import app.logging.Logger
import app.text.preview
import app.util3.AppConfig
import java.util.regex.Pattern

/**
 * 剪贴板口令读取与正则匹配；待消费口令保存在 SharedPreferences 中。
 */
internal object TaskShareClipboard {

    private const val TAG = "TaskShare"

    /**
     * Elapsed-realtime time of the last capture that read non-empty clip text; 0 means no debounce
     * window is active.
     */
    @Volatile
    private var lastCaptureTime: Long = 0L

    /**
     * Group 1 is twelve characters from 2-9 and the uppercase letters except I, L and O; only the
     * first match in the text is used.
     */
    private val CODE_PATTERN: Pattern = Pattern.compile(":/([2-9A-HJKMN-Z]{12})")

    /** 不可见字符：组合变音符、零宽及方向标记、不可见格式符 */
    private val INVISIBLE_CHARS_PATTERN: Pattern = Pattern.compile("[\\u0300-\\u036F\\u200B-\\u200F\\u2060-\\u206F]")

    internal const val KEY_PENDING_CODE = "task_share_pending_code"
    internal const val KEY_LAST_CONSUMED_CODE = "task_share_last_consumed_code"
    private const val KEY_LOGIN_PROMPT_SHOWN = "task_share_login_prompt_shown"
    private const val DEBOUNCE_MS = 30_000L

    /**
     * Opened through the application context, so Activity and application callers share one file
     * and the same values.
     */
    internal fun getPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("task_share", Context.MODE_PRIVATE)

    fun hasPendingCode(context: Context): Boolean =
        !getPrefs(context).getString(KEY_PENDING_CODE, null).isNullOrEmpty()

    fun isLoginPromptShown(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_LOGIN_PROMPT_SHOWN, false)

    /** check-and-set，同一安装期只返回 true 一次 */
    fun tryMarkLoginPromptShown(context: Context): Boolean {
        val prefs = getPrefs(context)
        if (prefs.getBoolean(KEY_LOGIN_PROMPT_SHOWN, false)) return false
        prefs.edit().putBoolean(KEY_LOGIN_PROMPT_SHOWN, true).apply()
        return true
    }

    fun clearPending(context: Context) {
        getPrefs(context).edit()
            .remove(KEY_PENDING_CODE)
            .remove(KEY_LAST_CONSUMED_CODE)
            .apply()
        // Resetting to 0 disables the debounce, so the next capture reads the clipboard at once.
        lastCaptureTime = 0L
    }

    /**
     * 仅当剪贴板当前内容规范化后仍等于已消费口令时才清空，避免抹掉用户此期间复制的其他内容。
     */
    fun clearClipboard(context: Context, code: String) {
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
            if (!cm.hasPrimaryClip()) return
            val text = cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
            // The extracted code is compared, not the raw text, so a clip that holds the same code
            // with other text or invisible characters around it is still cleared.
            if (extractCode(text) != code) {
                Logger.d(TAG, "skip clear: clipboard no longer holds code=$code")
                return
            }
            // clearPrimaryClip exists from API 28; older versions replace the clip with a new
            // plain-text clip instead.
            if (Build.VERSION.SDK_INT >= 28) {
                cm.clearPrimaryClip()
            } else {
                cm.setPrimaryClip(ClipData.newPlainText("", ""))
            }
            Logger.i(TAG, "clipboard cleared after consume: $code")
        } catch (t: Throwable) {
            Logger.w(TAG, "clearClipboard failed: ${t.message}")
        }
    }

    /**
     * Returns false only when privacy is not accepted, no clipboard service or clip is available,
     * or an exception is thrown. Skips for debounce, an existing pending code, empty text, no
     * match or an already consumed code all return true, so true means the clipboard was
     * reachable, not that a new code was stored.
     */
    fun tryCaptureFromClipboard(context: Context): Boolean {
        if (!AppConfig.getInstance().hasAgreedPrivacy(context.applicationContext)) {
            Logger.d(TAG, "skip capture: privacy agreement not accepted")
            return false
        }
        Logger.d(TAG, "tryCaptureFromClipboard invoked")
        try {
            val now = SystemClock.elapsedRealtime()
            // Example: text read at elapsed 100000 ms and a call at 120000 ms gives 20000 < 30000,
            // so this call skips and returns true.
            if (lastCaptureTime != 0L && now - lastCaptureTime < DEBOUNCE_MS) {
                Logger.d(TAG, "skip: debounce (last=${now - lastCaptureTime}ms ago < ${DEBOUNCE_MS}ms)")
                return true
            }

            val prefs = getPrefs(context)
            val pending = prefs.getString(KEY_PENDING_CODE, null)
            // An unconsumed code is never overwritten by a newer clip.
            if (!pending.isNullOrEmpty()) {
                Logger.d(TAG, "skip: pending already set (code=$pending)")
                return true
            }

            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (cm == null) {
                Logger.w(TAG, "skip: ClipboardManager unavailable")
                return false
            }
            if (!cm.hasPrimaryClip()) {
                Logger.d(TAG, "skip: clipboard empty or no focus (hasPrimaryClip=false)")
                return false
            }

            val clip = cm.primaryClip
            if (clip == null || clip.itemCount == 0) {
                Logger.d(TAG, "skip: primaryClip null / empty items")
                return false
            }

            val raw = clip.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
            Logger.d(TAG, "clipboard text len=${raw.length}, preview='${raw.preview(80)}'")
            // This returns before the timestamp is set, so empty text does not start a debounce
            // window.
            if (raw.isEmpty()) return true

            // Set before matching, so text with no code also blocks reads for the next 30 seconds.
            lastCaptureTime = now

            val code = extractCode(raw)
            if (code == null) {
                Logger.d(TAG, "skip: regex not matched in clipboard text")
                return true
            }
            Logger.i(TAG, "matched raw_code from clipboard: $code")

            val lastConsumed = prefs.getString(KEY_LAST_CONSUMED_CODE, null)
            if (lastConsumed == code) {
                Logger.i(TAG, "skip: code already consumed: $code")
                return true
            }

            // apply writes to disk in the background, but the in-memory value is visible at once
            // to hasPendingCode and to the consumer.
            prefs.edit().putString(KEY_PENDING_CODE, code).apply()
            Logger.i(TAG, "captured pending code: $code")
            return true
        } catch (t: Throwable) {
            Logger.e(TAG, "capture failed: ${t.javaClass.simpleName}: ${t.message}", t)
        }
        return false
    }

    /**
     * 匹配前先剥离组合变音、零宽等不可见字符，再提取 ":/" 之后的 12 位口令。
     */
    fun extractCode(text: String): String? {
        if (text.isEmpty()) return null
        // Example: ":/" followed by a zero-width space and 23456789ABCD becomes ":/23456789ABCD",
        // and group 1 yields 23456789ABCD; without stripping, the invisible character would break
        // the match.
        val raw = INVISIBLE_CHARS_PATTERN.matcher(text).replaceAll("")
        val matcher = CODE_PATTERN.matcher(raw)
        if (matcher.find()) return matcher.group(1)
        return null
    }
}
