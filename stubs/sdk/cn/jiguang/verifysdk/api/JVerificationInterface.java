// Stand-in for the JiGuang JVerification one-tap login SDK (not served): no carrier login is possible here.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

/**
 * One-tap login through the carrier. Initialising works; the carrier gateway is never reachable
 * from here, so fetching the number and the login both report failure (telling whether a SIM
 * card is present). Callbacks arrive on the main thread.
 */
public final class JVerificationInterface {
    public static final int CODE_INIT_SUCCESS = 0;
    public static final int CODE_UNAVAILABLE = -1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean initSuccess;
    private static JVerifyUIConfig customUiConfig;
    private static JVerifyCollectControl collectControl;

    private JVerificationInterface() {
    }

    public static void init(Context context, RequestCallback<String> callback) {
        initSuccess = true;
        if (callback != null) {
            MAIN.post(() -> callback.onResult(CODE_INIT_SUCCESS, "init success"));
        }
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /** Whether this device could log in through its carrier: it needs a ready SIM card. */
    public static boolean checkVerifyEnable(Context context) {
        return simReady(context);
    }

    public static void preLogin(boolean useCache, Context context, int timeoutMs, PreLoginListener listener) {
        String message = unavailableMessage(context);
        MAIN.post(() -> listener.onResult(CODE_UNAVAILABLE, message, null));
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener,
                                 AuthPageEventListener eventListener) {
        String message = unavailableMessage(context);
        MAIN.post(() -> listener.onResult(CODE_UNAVAILABLE, message, null, null));
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig portraitConfig, JVerifyUIConfig landscapeConfig) {
        customUiConfig = portraitConfig;
    }

    /** No login page is ever shown, so there is nothing to close. */
    public static void dismissLoginAuthActivity() {
    }

    public static void clearPreLoginCache() {
    }

    public static void setCollectControl(Context context, JVerifyCollectControl control) {
        collectControl = control;
    }

    private static boolean simReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private static String unavailableMessage(Context context) {
        return simReady(context) ? "carrier gateway not reachable" : "no SIM card";
    }
}
