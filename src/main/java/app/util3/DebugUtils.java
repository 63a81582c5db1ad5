/*
 * isDebug tests the debuggable flag in the application info of the context held by AppContext, and
 * gives false while that context is null. The three install checks pass fixed package names to one
 * private lookup, which counts a successful getPackageInfo as installed and a null context or
 * NameNotFoundException as absent.
 */
package app.util3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Whether this is a debuggable build, and whether the apps that sharing hands over to are installed. */
public final class DebugUtils {
    private DebugUtils() {
    }

    public static boolean isDebug() {
        Context context = AppContext.getInstance().getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isWechatInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isWeiboInstalled(Context context) {
        return isInstalled(context, "com.sina.weibo");
    }

    public static boolean isXhsInstalled(Context context) {
        return isInstalled(context, "com.xingin.xhs");
    }

    private static boolean isInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            // The returned info is ignored; only whether this call throws decides the result.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
