package sdk;

import android.content.Context;

import com.torrator.qingyan.login.OneKeyLoginRouter;

/**
 * The SDKs MainProcessLauncher starts first once privacy consent is given: the one-key login SDK,
 * which no screen initialises before it is used.
 */
public final class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        OneKeyLoginRouter.init(context);
    }
}
