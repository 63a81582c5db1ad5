/*
 * Helpers for a back URL and button label carried as intent extras: they check whether the values
 * are real, copy the two extras between intents, and open the URL in whatever app handles it.
 */
package app.util3

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.logging.Logger

object BackUrlUtil {

    @JvmStatic
    fun openBackUrl(backUrl: String?, context: Context) {
        if (backUrl == null) return
        val uri = Uri.parse(backUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK lets the view intent start from a non-Activity context, which Android otherwise
        // rejects.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // A failed launch, such as no app handling the URI, is logged and swallowed.
            Logger.error("backBrowser error", e)
        }
    }

    @JvmStatic
    fun isValidBackUrl(back_url: String?): Boolean {
        return !back_url.isNullOrEmpty() && back_url != "__BACKURL__"
    }

    @JvmStatic
    fun resolveButtonName(back_url: String?, btn_name: String?): String {
        if (back_url == null || btn_name == null) return ""
        val isValid = (back_url.contains("oppobrowser") ||
                back_url.contains("vivobrowser") ||
                back_url.contains("hwpps"))
                &&
                btn_name.isNotEmpty() &&
                btn_name != "__BTN_NAME__" &&
                back_url.isNotEmpty() &&
                back_url != "__BACKURL__"
        return if (isValid) btn_name else ""
    }

    @JvmStatic
    fun copyBackExtras(sourceIntent: Intent?, targetIntent: Intent) {
        // A null source, or a missing extra, leaves the target untouched.
        sourceIntent?.let { src ->
            if (src.hasExtra("jmlink_back_btn_name")) {
                targetIntent.putExtra("jmlink_back_btn_name", src.getStringExtra("jmlink_back_btn_name"))
            }
            if (src.hasExtra("jmlink_back_url")) {
                targetIntent.putExtra("jmlink_back_url", src.getStringExtra("jmlink_back_url"))
            }
        }
    }
}
