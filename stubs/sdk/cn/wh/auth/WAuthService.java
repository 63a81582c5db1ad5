// Stand-in for the national network identity auth SDK cn.wh.auth (not served): the identity app it needs is not on this device.
package cn.wh.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.wh.auth.bean.Result;
import cn.wh.auth.bean.WParams;

/** Asks the identity app for a check; the answer comes back on the main thread. */
public class WAuthService {
    /** The identity app is not installed. */
    public static final String CODE_APP_NOT_INSTALLED = "C0412002";

    public interface AuthResultListener {
        void onResult(Result result);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WParams params;

    public WAuthService(Activity activity, WParams params) {
        this.params = params;
    }

    public void getAuthResult(AuthResultListener listener) {
        Result result = new Result(CODE_APP_NOT_INSTALLED, "identity app not installed", null);
        mainHandler.post(() -> listener.onResult(result));
    }
}
