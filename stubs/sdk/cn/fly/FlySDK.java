// Stand-in for the MobTech FlyVerify one-tap login SDK (not served): no carrier login is possible here.
package cn.fly;

import android.content.Context;

public final class FlySDK {
    private static Context context;
    private static String appKey;
    private static boolean policyGranted;

    private FlySDK() {
    }

    public static void init(Context context, String appKey) {
        FlySDK.context = context.getApplicationContext();
        FlySDK.appKey = appKey;
    }

    /** The user's answer to the privacy policy; without consent nothing runs. */
    public static void submitPolicyGrantResult(boolean granted) {
        policyGranted = granted;
    }

    /** The context given to init, or null before it. */
    public static Context getContext() {
        return context;
    }

    public static boolean isPolicyGranted() {
        return policyGranted;
    }
}
