// Stand-in for the JiGuang JPush SDK (not served): registers and answers an id made from this device.
package cn.jpush.android.api;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class JPushInterface {
    private JPushInterface() {
    }

    /** The same id on every call on one device and app: made from the Android id and the package name. */
    public static String getRegistrationID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = "jpush:" + context.getPackageName() + ":" + androidId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
