// Stand-in for the JiGuang JVerification one-tap login SDK (not served): no carrier login is possible here.
package cn.jiguang.verifysdk.api;

public final class JVerifyDevicePermissions {
    private static boolean iccidEnable = true;

    private JVerifyDevicePermissions() {
    }

    public static void setIccidEnable(boolean enable) {
        iccidEnable = enable;
    }
}
