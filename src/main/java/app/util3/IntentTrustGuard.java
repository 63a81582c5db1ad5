/*
 * Decides whether an activity launch or a deep link comes from an accepted source, and filters
 * flag and tab parameters. attachLaunchToken stamps an outgoing intent with a fresh random token
 * and stores it in launchToken. isLaunchTrusted accepts a launch when the reported caller package
 * is this app or the intent carries that same token. Only the latest token is kept, so each new
 * attachLaunchToken call makes intents stamped earlier fail the token check.
 */
package app.util3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.UUID;

import app.logging.Logger;

/**
 * 意图来源校验工具
 */
public abstract class IntentTrustGuard {

    private static final String TAG = "IntentTrustGuard";
    /**
     * Held only in memory, so after a process restart it is null and no incoming token can match.
     */
    public static volatile String launchToken;

    public static void attachLaunchToken(Intent intent) {
        if (intent == null) {
            return;
        }
        String token = UUID.randomUUID().toString();
        launchToken = token;
        intent.putExtra("qingyan_own_launch_token", token);
    }

    public static boolean isLaunchTrusted(Activity activity) {
        if (activity == null) {
            return false;
        }
        String selfPkg = activity.getPackageName();
        String callerPkg = getLauncherPackage(activity);
        // An empty or unavailable caller package never counts as this app.
        boolean isFromSelf = !TextUtils.isEmpty(callerPkg) && TextUtils.equals(callerPkg, selfPkg);

        boolean hasOwnToken = false;
        Intent intent = activity.getIntent();
        if (intent != null) {
            String token = intent.getStringExtra("qingyan_own_launch_token");
            // The emptiness check means a missing extra never matches, even while launchToken is
            // still null.
            hasOwnToken = !TextUtils.isEmpty(token) && TextUtils.equals(token, launchToken);
        }

        boolean trusted = isFromSelf || hasOwnToken;
        if (!trusted) {
            Logger.info(TAG, "external launch detected, caller=" + callerPkg + ", self=" + selfPkg);
        }
        return trusted;
    }

    public static boolean isDeepLinkTrusted(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Exact, case-sensitive match on scheme "torrator" with host "qingyan" or "jmlink". Path
        // and query are not checked.
        boolean trusted = TextUtils.equals("torrator", scheme)
                && (TextUtils.equals("qingyan", host) || TextUtils.equals("jmlink", host));
        if (!trusted) {
            Logger.info(TAG, "reject untrusted deep link: scheme=" + scheme + ", host=" + host);
        }
        return trusted;
    }

    public static String getLauncherPackage(Activity activity) {
        try {
            // getLaunchedFromPackage exists only on newer API levels. Where the call fails, the
            // Throwable catch turns it into null, and then only the token can make a launch
            // trusted.
            return activity.getLaunchedFromPackage();
        } catch (Throwable t) {
            Logger.warn(TAG, "getLaunchedFromPackage failed: " + t.getMessage());
            return null;
        }
    }

    public static String sanitizeFlag(String flag) {
        // Only the exact strings "0" and "1" pass and everything else becomes null. Only non-empty
        // rejected values are logged.
        if (TextUtils.equals("0", flag) || TextUtils.equals("1", flag)) {
            return flag;
        }
        if (!TextUtils.isEmpty(flag)) {
            Logger.info(TAG, "drop illegal flag value: " + flag);
        }
        return null;
    }

    public static String sanitizeTab(String tab) {
        if (TextUtils.isEmpty(tab)) {
            return null;
        }
        // Accepts only strings made entirely of digits. Character.isDigit also counts non-ASCII
        // Unicode digits.
        for (int i = 0; i < tab.length(); i++) {
            if (!Character.isDigit(tab.charAt(i))) {
                Logger.info(TAG, "drop illegal tab value: " + tab);
                return null;
            }
        }
        return tab;
    }
}
