/*
 * Sends every logging call, under many alias names, into one private write that turns the message
 * into text and passes it to Log.println at a priority. The aliases differ only in the priority
 * they fix and whether they take a tag or a throwable. The three-argument level forms map a level
 * string through priorityOf. Because write turns any object into text and falls back to a default
 * tag, callers may pass null for both.
 */
package app.logging

import android.util.Log

/**
 * The app's one logger: every member writes one line through android.util.Log. A call without a
 * tag logs under TAG. The three-String forms take the level first ("d", "debug", "w", "warn", "e",
 * "error", "v", "verbose"; anything else is info), as the H5 log bridges hand it on.
 */
object Logger {
    /**
     * Also used for an empty tag, not only for a null one.
     */
    const val TAG = "QingYan"

    private fun write(priority: Int, tag: String?, message: Any?, throwable: Throwable? = null) {
        // Any object is logged through toString; a null message is written as the text null
        // instead of failing.
        val text = message?.toString() ?: "null"
        val t = if (tag.isNullOrEmpty()) TAG else tag
        if (throwable != null) {
            // With a throwable, the stack trace is appended after a newline in the same println
            // call, so the message and trace go out as one log entry at the same priority.
            Log.println(priority, t, text + '\n' + Log.getStackTraceString(throwable))
        } else {
            Log.println(priority, t, text)
        }
    }

    /**
     * Matching ignores case, so DEBUG or Warn work, and warning is accepted besides w and warn.
     * Null or any other string, including i and info, falls through to INFO.
     */
    private fun priorityOf(level: String?): Int = when (level?.lowercase()) {
        "v", "verbose" -> Log.VERBOSE
        "d", "debug" -> Log.DEBUG
        "w", "warn", "warning" -> Log.WARN
        "e", "error" -> Log.ERROR
        else -> Log.INFO
    }

    // verbose
    @JvmStatic fun v(tag: String?, message: Any?) = write(Log.VERBOSE, tag, message)
    @JvmStatic fun verbose(message: Any?) = write(Log.VERBOSE, null, message)
    @JvmStatic fun verbose(tag: String?, message: Any?) = write(Log.VERBOSE, tag, message)

    // debug
    @JvmStatic fun a(message: Any?) = write(Log.DEBUG, null, message)
    @JvmStatic fun c(message: Any?) = write(Log.DEBUG, null, message)
    @JvmStatic fun d(message: Any?) = write(Log.DEBUG, null, message)
    @JvmStatic fun d(tag: String?, message: Any?) = write(Log.DEBUG, tag, message)
    @JvmStatic fun debug(message: Any?) = write(Log.DEBUG, null, message)
    @JvmStatic fun debug(tag: String?, message: Any?) = write(Log.DEBUG, tag, message)
    /**
     * Message and extra are joined with one space, and a null on either side appears as the text
     * null; for example, (t, 5, null) logs "5 null".
     */
    @JvmStatic fun debug(tag: String?, message: Any?, extra: String?) = write(Log.DEBUG, tag, "$message $extra")

    // info
    @JvmStatic fun b(tag: String?, message: Any?) = write(Log.INFO, tag, message)
    @JvmStatic fun i(message: Any?) = write(Log.INFO, null, message)
    @JvmStatic fun i(tag: String?, message: Any?) = write(Log.INFO, tag, message)
    /**
     * Unlike the two-argument i, the first argument here is a level, not a tag: i("e", "Net", x)
     * logs x at ERROR under Net.
     */
    @JvmStatic fun i(level: String?, tag: String?, message: Any?) = write(priorityOf(level), tag, message)
    @JvmStatic fun info(message: Any?) = write(Log.INFO, null, message)
    @JvmStatic fun info(tag: String?, message: Any?) = write(Log.INFO, tag, message)
    @JvmStatic fun logInfo(message: Any?) = write(Log.INFO, null, message)
    @JvmStatic fun logContent(message: Any?) = write(Log.INFO, null, message)
    @JvmStatic fun logWithTag(tag: String?, message: Any?) = write(Log.INFO, tag, message)
    @JvmStatic fun l(tag: String?, message: Any?) = write(Log.INFO, tag, message)
    @JvmStatic fun log(message: Any?) = write(Log.INFO, null, message)
    @JvmStatic fun log(tag: String?, message: Any?) = write(Log.INFO, tag, message)
    @JvmStatic fun log(level: String?, tag: String?, message: Any?) = write(priorityOf(level), tag, message)
    @JvmStatic fun logWithLevel(level: String?, tag: String?, message: Any?) = write(priorityOf(level), tag, message)
    @JvmStatic fun print(message: Any?) = write(Log.INFO, null, message)
    @JvmStatic fun print(tag: String?, message: Any?) = write(Log.INFO, tag, message)
    @JvmStatic fun print(level: String?, tag: String?, message: Any?) = write(priorityOf(level), tag, message)

    // warn
    @JvmStatic fun w(message: Any?) = write(Log.WARN, null, message)
    @JvmStatic fun w(tag: String?, message: Any?) = write(Log.WARN, tag, message)
    @JvmStatic fun warn(message: Any?) = write(Log.WARN, null, message)
    @JvmStatic fun warn(tag: String?, message: Any?) = write(Log.WARN, tag, message)
    @JvmStatic fun warn(tag: String?, message: Any?, throwable: Throwable?) = write(Log.WARN, tag, message, throwable)
    @JvmStatic fun alert(tag: String?, message: Any?) = write(Log.WARN, tag, message)

    // error
    @JvmStatic fun e(message: Any?) = write(Log.ERROR, null, message)
    /**
     * JvmOverloads adds a Java overload without the throwable; it passes null, so only the message
     * is written.
     */
    @JvmStatic @JvmOverloads
    fun e(tag: String?, message: Any?, throwable: Throwable? = null) = write(Log.ERROR, tag, message, throwable)
    @JvmStatic fun error(message: Any?) = write(Log.ERROR, null, message)
    @JvmStatic @JvmOverloads
    fun error(tag: String?, message: Any?, throwable: Throwable? = null) = write(Log.ERROR, tag, message, throwable)
    @JvmStatic fun errorWithCause(tag: String?, message: Any?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
    @JvmStatic fun errorWithTag(tag: String?, message: Any?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
    @JvmStatic fun logError(message: Any?) = write(Log.ERROR, null, message)
    /**
     * The two-argument form takes a message and then a throwable with no tag, so it logs under
     * TAG.
     */
    @JvmStatic fun exception(message: Any?, throwable: Throwable?) = write(Log.ERROR, null, message, throwable)
    @JvmStatic fun exception(tag: String?, message: Any?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
    @JvmStatic fun logException(message: Any?, throwable: Throwable?) = write(Log.ERROR, null, message, throwable)
    @JvmStatic fun logException(tag: String?, message: Any?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
}
