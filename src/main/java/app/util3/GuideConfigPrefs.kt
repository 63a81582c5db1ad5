/*
 * Holds one private preferences file for the app; init must run before getPreferences or
 * newEditor, which otherwise throw NullPointerException.
 */
package app.util3

import android.content.Context
import android.content.SharedPreferences

object GuideConfigPrefs {
    @JvmField
    var preferences: SharedPreferences? = null

    @JvmStatic
    fun newEditor(): SharedPreferences.Editor {
        // Each call returns a new editor, and its changes persist only once the caller applies or
        // commits it.
        return getPreferences().edit()
    }

    @JvmStatic
    fun getPreferences(): SharedPreferences {
        val prefs = preferences
            ?: throw NullPointerException("调用前，务必请在application中初始化initSp")
        return prefs
    }

    @JvmStatic
    fun init(context: Context) {
        preferences = context.getSharedPreferences(
            "guide_config",
            Context.MODE_PRIVATE
        )
    }
}
