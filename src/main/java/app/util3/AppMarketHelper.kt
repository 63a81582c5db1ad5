/*
 * Lists the package names of installed apps that expose a main activity in the app-market
 * category, and reads the device manufacturer from Build; the two functions share no state.
 */
package app.util3

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

object AppMarketHelper {
    fun queryMarketPackages(context: Context): List<String> {
        val marketPkgList = mutableListOf<String>()
        val marketIntent = Intent().apply {
            action = Intent.ACTION_MAIN
            addCategory("android.intent.category.APP_MARKET")
        }
        val marketPackages = context.packageManager.queryIntentActivities(
            marketIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )

        // With no matches the new empty list is returned, so callers never get null.
        if (marketPackages.isEmpty()) return marketPkgList

        for (resolveInfo in marketPackages) {
            marketPkgList.add(resolveInfo.activityInfo.packageName)
        }
        return marketPkgList
    }

    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }
}
