// Stand-in for the MobTech MobPush SDK (not served): registers and answers an id made from this device; no push service delivers messages here.
package com.mob.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MobPush {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<PushReceiver> RECEIVERS = new CopyOnWriteArrayList<>();
    private static boolean geofenceEnabled;
    private static int badgeCount;

    private MobPush() {
    }

    public static void addPushReceiver(PushReceiver receiver) {
        if (receiver != null && !RECEIVERS.contains(receiver)) {
            RECEIVERS.add(receiver);
        }
    }

    public static void setGeofenceStatus(boolean enabled) {
        geofenceEnabled = enabled;
    }

    /** Posts the registration id: the same on every call on one device and app. */
    public static void getRegistrationId(MobPushCallback<String> callback) {
        String id = registrationId();
        MAIN.post(() -> callback.onCallback(id));
    }

    public static void setBadgeCounts(int count) {
        badgeCount = count;
    }

    /** Tells the push service that a notification was opened; nothing to tell here. */
    public static void notificationClickAck(Intent intent) {
    }

    private static String registrationId() {
        Context context = currentApplication();
        if (context == null) {
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = "mobpush:" + context.getPackageName() + ":" + androidId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** The SDK finds the application itself, as the real one does at process start. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
