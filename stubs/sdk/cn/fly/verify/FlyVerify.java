// Stand-in for the MobTech FlyVerify one-tap login SDK (not served): no carrier login is possible here.
package cn.fly.verify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.fly.FlySDK;
import cn.fly.verify.common.callback.OperationCallback;
import cn.fly.verify.common.exception.VerifyException;
import cn.fly.verify.pure.entity.PreVerifyResult;
import cn.fly.verify.pure.entity.VerifyResult;

/**
 * Fetching the number and the login both need the carrier gateway, which is never reachable from
 * here: both fail (telling whether the SDK is set up and whether a SIM card is present).
 * Callbacks arrive on the main thread.
 */
public final class FlyVerify {
    public static final int CODE_NOT_INITIALISED = -1;
    public static final int CODE_NO_SIM = -2;
    public static final int CODE_GATEWAY_UNREACHABLE = -3;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FlyVerify() {
    }

    public static void preVerify(OperationCallback<PreVerifyResult> callback) {
        VerifyException failure = unavailable();
        MAIN.post(() -> callback.onFailure(failure));
    }

    public static void verify(OperationCallback<VerifyResult> callback) {
        VerifyException failure = unavailable();
        MAIN.post(() -> callback.onFailure(failure));
    }

    private static VerifyException unavailable() {
        Context context = FlySDK.getContext();
        if (context == null || !FlySDK.isPolicyGranted()) {
            return new VerifyException(CODE_NOT_INITIALISED, "SDK not initialised");
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return new VerifyException(CODE_NO_SIM, "no SIM card");
        }
        return new VerifyException(CODE_GATEWAY_UNREACHABLE, "carrier gateway not reachable");
    }
}
