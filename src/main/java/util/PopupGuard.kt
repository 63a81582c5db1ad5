package util

import android.content.Context
import app.util3.ActivityStateHelper

/**
 * Tells BaseActivity.showTopPopup whether a top popup may be shown on a page: not on a page that is
 * missing, finishing or destroyed (a dialog there would leak its window or crash).
 */
object PopupGuard {

    fun isBlocked(context: Context?): Boolean = ActivityStateHelper.isInvalid(context)
}
