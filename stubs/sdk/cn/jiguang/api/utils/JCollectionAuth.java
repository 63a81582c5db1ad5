// Stand-in for the JiGuang JCore SDK (not served): keeps the app's data-collection switches.
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
    private static boolean auth;
    private static boolean autoWakeup = true;
    private static boolean appTerminate = true;

    private JCollectionAuth() {
    }

    /** Whether the user allowed the SDK to run (privacy consent). */
    public static void setAuth(Context context, boolean granted) {
        auth = granted;
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
        autoWakeup = enable;
    }

    public static void enableAppTerminate(Context context, boolean enable) {
        appTerminate = enable;
    }
}
