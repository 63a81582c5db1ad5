/*
 * Wraps the MobPush SDK for the app: initPush registers one MobPushReceiver and stores the
 * registration id when the SDK delivers it, fetchRegistrationId fetches the id again and also
 * reports it to Analytics, and parseNotificationIntent turns a notification-click Intent into a
 * ParsedPush whose payload is the extras JSON string. The static sInitialized flag is checked and
 * set under the class lock, so only the first initPush call registers anything. Both id paths hand
 * the application context to the SDK callbacks, so no Activity is captured.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util3.AppConfig;
import app.util3.Analytics;

import app.logging.Logger;

/**
 * MobPush 推送 SDK 接入层：负责通道初始化、registrationId 上报、通知点击消息解析。
 */
public abstract class MobPushManager {
    private static final String TAG = "MobPushManager";

    /**
     * It is volatile so reads outside the synchronized initPush see the latest value. It is set
     * before registration, so if a later step throws, further calls still skip initialization.
     */
    public static volatile boolean sInitialized = false;

    /**
     * 通道初始化 + 注册 receiver + 异步拉取 registrationId 并保存。
     * 幂等：重复调用只首次生效。
     *
     * @param context 本类内部仅取 ApplicationContext
     */
    public static synchronized void initPush(Context context) {
        if (sInitialized) return;
        sInitialized = true;
        Context appContext = context.getApplicationContext();
        MobPush.addPushReceiver(new MobPushReceiver(appContext));
        MobPush.setGeofenceStatus(false);
        // The lambda runs later, when the SDK delivers the id, and captures the application
        // context rather than the caller's context.
        MobPush.getRegistrationId(jPushId -> onRegistrationIdReceived(appContext, jPushId));
    }

    /**
     * 记录并保存 MobPush 返回的 registrationId。
     */
    public static void onRegistrationIdReceived(Context context, String registrationId) {
        Logger.debug(TAG, "registrationId: " + registrationId);
        AppConfig.getInstance().saveRegistrationId(context, registrationId);
    }

    /**
     * 保存 registrationId 并上报埋点，null/空串上报 "error"。
     */
    public static void reportRegistrationId(Context context, String jPushId) {
        AppConfig.getInstance().saveRegistrationId(context, jPushId);
        // The raw id is saved as-is, but a null or empty id is still reported, with "error" as its
        // value, so failed lookups are counted too.
        String registrationId = TextUtils.isEmpty(jPushId) ? "error" : jPushId;
        Map params = new HashMap<>();
        params.put("ct", "jpushId");
        params.put("ctvl", registrationId);
        Analytics.getInstance().sendPerfWithParams("jpush", params);
    }

    /**
     * 主动拉取 registrationId，拿到后保存并上报。
     */
    public static void fetchRegistrationId(Context context) {
        Context appContext = context.getApplicationContext();
        MobPush.getRegistrationId(jPushId -> reportRegistrationId(appContext, jPushId));
    }

    /**
     * 清除角标数。
     */
    public static void clearBadgeCount() {
        MobPush.setBadgeCounts(0);
    }

    /**
     * 解析推送点击 Intent：返回携带业务 extras 字符串的结果，若非推送点击返回 null。
     */
    public static ParsedPush parseNotificationIntent(Intent intent) {
        if (intent == null) return null;
        JSONObject message;
        try {
            message = MobPushUtils.parsePushIntent(intent);
        } catch (Throwable e) {
            Logger.info(TAG, "parse push intent failed: " + e.getMessage());
            return null;
        }
        // A missing or empty parse result means the Intent did not come from a push click, so no
        // acknowledgement is sent and null is returned.
        if (message == null || message.length() == 0) return null;

        Logger.debug(TAG, "notification click: " + message);
        // The click is acknowledged before the extras are checked, so it is acked even when the
        // payload ends up null.
        MobPush.notificationClickAck(intent);

        JSONObject extras = extractPushExtras(message);
        // The payload is kept only when extras has a non-empty "action". For example, extras
        // {"action":"open_conversation"} yields its string form, while {"foo":"1"} yields a
        // ParsedPush with a null payload rather than a null result.
        String payload = extras != null && !TextUtils.isEmpty(extras.optString("action"))
                ? extras.toString()
                : null;
        return new ParsedPush(payload);
    }

    /**
     * 优先取 "msg" 中通知消息的 extras，否则取 "pushData"。
     */
    public static JSONObject extractPushExtras(JSONObject message) {
        // A MobPushNotifyMessage under "msg" takes precedence and its string map is wrapped as a
        // JSONObject. A null map returns null without falling back to "pushData".
        Object msg = message.opt("msg");
        if (msg instanceof MobPushNotifyMessage) {
            HashMap<String, String> extras = ((MobPushNotifyMessage) msg).getExtrasMap();
            return extras != null ? new JSONObject(extras) : null;
        }
        return message.optJSONObject("pushData");
    }

    /**
     * Immutable holder: a non-null ParsedPush with a null payload means a push click that carried
     * no routable action.
     */
    public static final class ParsedPush {
        /**
         * 业务 extras（如 JPushData JSON）。没有 action 时为 null。
         */
        public final String payload;

        public ParsedPush(String payload) {
            this.payload = payload;
        }
    }
}
