package app.util3

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Finds the Activity behind a Context and tells whether it can still show UI: an activity that is
 * missing, finishing or destroyed is invalid.
 */
object ActivityStateHelper {

    @JvmStatic
    fun getActivity(context: Context?): Activity? {
        var c = context
        while (c != null) {
            if (c is Activity) return c
            c = if (c is ContextWrapper) c.baseContext else null
        }
        return null
    }

    @JvmStatic
    fun isInvalid(context: Context?): Boolean {
        val activity = getActivity(context) ?: return true
        return activity.isFinishing || activity.isDestroyed
    }
}
