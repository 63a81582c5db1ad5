/*
 * Holds one lazily created Gson and serializes objects with it. Serialization errors are logged
 * and yield an empty string rather than an exception.
 */
package app.util3

import com.google.gson.Gson
import app.logging.Logger

object GsonUtils {
    /**
     * With the default lazy mode, the Gson is created once, on first access from any thread.
     */
    val gson: Gson by lazy(GsonFactory)

    fun toJson(obj: Any?): String {
        return try {
            gson.toJson(obj)
        } catch (e: Exception) {
            Logger.d("GsonUtils", "toJson error: ${e.message}")
            ""
        }
    }
}
