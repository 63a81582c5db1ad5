package common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.logging.Logger

/** Hand-offs from a screen to outside the app: the app's page in the app store. */
object CoroutineJob {
    /** The activity, while it can still start screens and show dialogs; else null. */
    @JvmStatic
    fun usableActivity(activity: Activity?): Activity? =
        if (activity == null || activity.isFinishing || activity.isDestroyed) null else activity

    /** Opens the store page of packageName; does nothing where no store is installed. */
    fun openAppStore(context: Context, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.w("CoroutineJob", "no app store: ${e.message}")
        }
    }
}
