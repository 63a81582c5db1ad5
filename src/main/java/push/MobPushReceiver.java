/*
 * Handles MobPush callbacks on one instance that MobPushManager.initPush creates with the
 * application context. Command type 1 saves the delivered token as the registration id, while
 * types 2 and 3 only log. Custom pass-through messages are reported to Analytics by biz_type. For
 * five subscription-related types, when the old home page is active, they set a pending-refresh
 * flag in AppConfig and post a refresh event to the EventBus after a delay, throttled by
 * lastRefreshTime. Notification callbacks only log.
 */
package push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.PushReceiver;
import com.torrator.qingyan.ChatEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import app.util3.AppConfig;
import app.util3.Analytics;

import app.logging.Logger;

/**
 * MobPush 推送回调实现。
 * - 透传消息 → Analytics + 触发订阅列表刷新
 */
public class MobPushReceiver implements PushReceiver {
    /**
     * Time in ms of the last accepted refresh. The initial 0 lets the first qualifying message
     * through.
     */
    public long lastRefreshTime = 0L;
    /**
     * Context given at construction and used for saving tokens; the context parameters of the
     * callbacks are not used for that.
     */
    public final Context context;

    public MobPushReceiver(Context context) {
        this.context = context;
    }

    /**
     * 发送刷新订阅数据事件。
     */
    public static void postRefreshSubscribe() {
        // Subscribers on the default EventBus receive a ChatEvent carrying this key. It is posted
        // on the calling thread, which here is the main thread via the delayed Handler.
        EventBus.getDefault().post(new ChatEvent("refresh_subscribleData"));
    }

    @Override
    public void onAliasCallback(Context context, String alias, int operation, int errorCode) {
    }

    @Override
    public void onCommandReceive(int commandType, Map respMap) {
        Logger.debug("MobPushMessageReceiver", "[onCommandReceive] type=" + commandType + ", " + respMap);
        if (respMap == null) return;

        // Only a String token is saved; a missing key or another type is ignored.
        if (commandType == 1) { // 保存 token
            Object token = respMap.get("Token");
            if (token instanceof String) {
                AppConfig.getInstance().saveRegistrationId(context, (String) token);
            }
        } else if (commandType == 2) {
            Logger.debug("MobPushMessageReceiver", "channel " + respMap.get("Channel") + " token: " + respMap.get("Token"));
        } else if (commandType == 3) {
            Logger.info("MobPushMessageReceiver", "channel " + respMap.get("Channel") + " init failed: " + respMap.get("Message"));
        }
    }

    @Override
    public void onCustomMessageReceive(Context context, MobPushCustomMessage message) {
        Logger.info("MobPushMessageReceiver", "[onCustomMessageReceive] " + message);
        Map extras = message != null ? message.getExtrasMap() : null;
        if (extras == null || extras.isEmpty()) return;
        // A missing biz_type becomes the empty string, which is still reported but never matches a
        // refresh type.
        String bizType = extras.get("biz_type") != null ? (String) extras.get("biz_type") : "";

        Map params = new HashMap<>();
        params.put("ct", "jpush_customMessage");
        params.put("ctvl", bizType);
        Analytics.getInstance().sendPerfWithParams("jpush", params);

        boolean isSubscribeType = TextUtils.equals("assistant_subscription", bizType)
                || TextUtils.equals("chat_deep_research", bizType)
                || TextUtils.equals("conversation_finish", bizType)
                || TextUtils.equals("chat_main_chat", bizType)
                || TextUtils.equals("chat_agent", bizType);
        if (!isSubscribeType) return;

        // 5 秒内重复透传只刷新一次
        long now = System.currentTimeMillis();
        // Throttle example: with lastRefreshTime 10_000, a message at 13_000 is dropped (3_000 <
        // 5_000), while one at 15_000 passes and becomes the new mark. The mark is updated before
        // the home-page check, so a message stopped by that check still resets the window.
        if (now - lastRefreshTime < 5_000L) return;
        lastRefreshTime = now;

        if (!AppConfig.getInstance().isOldHomePage()) return;
        // The flag is set at once, while the event goes out 5 s later on the main thread.
        AppConfig.getInstance().pendingSubscribeRefresh = true;

        Logger.info("MobPushMessageReceiver", "[onCustomMessageReceive] 刷新老首页");
        // 延迟 5 秒再触发刷新
        new Handler(Looper.getMainLooper()).postDelayed(() -> postRefreshSubscribe(), 5_000L);
    }

    @Override
    public void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage message) {
        Logger.info("MobPushMessageReceiver", "[onNotifyMessageOpenedReceive] " + message);
    }

    @Override
    public void onNotifyMessageReceive(Context context, MobPushNotifyMessage message) {
        Logger.info("MobPushMessageReceiver", "[onNotifyMessageReceive] " + message);
    }

    @Override
    public void onTagsCallback(Context context, String[] tags, int operation, int errorCode) {
    }
}
