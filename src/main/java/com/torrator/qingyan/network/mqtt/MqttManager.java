/*
 * Keeps one process-wide MQTT connection to a TLS broker and turns arriving messages into LiveData
 * events and local broadcasts. start() reuses access config cached in SharedPreferences when at
 * least half its TTL remains; otherwise it fetches config from the server. connectWithConfig then
 * decrypts the username, builds or reuses the client and connects. Connect failures, connection
 * loss and bad config go through scheduleReconnect, which backs off on the main-thread handler,
 * and token notices force a refetch. The connecting, fetchingConfig, reconnecting and configEpoch
 * flags keep to one fetch and one connect at a time, and reset() bumps the epoch and drops the
 * client and the cache.
 */
package com.torrator.qingyan.network.mqtt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.torrator.qingyan.bean.MqttAccessConfig;
import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.bean.ScoreActivityStatusData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import info.mqtt.android.service.MqttAndroidClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import info.mqtt.android.service.Ack;

/**
 * Created only by init(). getInstance() returns null until then, so callers must init first.
 */
public class MqttManager {

    private static final String TAG = "MqttManager";

    /**
     * A biz_type value that handleMessage posts straight to liveData, without the notification
     * fetch that some other types trigger.
     */
    public static final String BIZ_NOTIFY_DAILY_SCORE = "notify.daily_score";

    /**
     * Both notice topics share the "$SYS/token" prefix that messageArrived routes to
     * handleTokenNotice before any JSON parsing. Only the invalid notice marks the current token
     * as rejected.
     */
    public static final String TOPIC_TOKEN_EXPIRE_NOTICE = "$SYS/tokenExpireNotice";
    public static final String TOPIC_TOKEN_INVALID_NOTICE = "$SYS/tokenInvalidNotice";

    /**
     * Preferences file holding exactly one cached access config. clearCachedConfig wipes every key
     * in it.
     */
    private static final String CONFIG_PREFERENCES = "mqtt_access_config";
    private static final String KEY_CONFIG_HOST = "host";
    private static final String KEY_CONFIG_ENCRYPTED_USERNAME = "encrypted_username";
    private static final String KEY_CONFIG_TOKEN = "token";
    /**
     * Treated as a TTL in seconds: loadCachedConfig multiplies it by 1000 for the half-TTL
     * staleness test.
     */
    private static final String KEY_CONFIG_EXPIRES = "expires";
    // fetch_at：取得 host/username/token 的时间点，用于在 APP 重启时的续期判断
    private static final String KEY_CONFIG_FETCH_AT = "fetch_at";

    private static final String NOTIFICATION_PREFERENCES = "mqtt_notification_preferences";
    /**
     * Holds a "year-dayOfYear" string for the last local day a score-activity item was put into a
     * broadcast.
     */
    private static final String KEY_SCORE_ACTIVITY_LAST_ENQUEUE_DAY = "score_activity_last_enqueue_day";
    /**
     * Static lock so the check-then-write on the enqueue-day key is atomic across mergers whose
     * callbacks may arrive on different threads.
     */
    private static final Object SCORE_ACTIVITY_ENQUEUE_LOCK = new Object();

    /**
     * Volatile so that getInstance(), which is unsynchronized, sees the object that the
     * synchronized init() published.
     */
    private static volatile MqttManager instance;
    private final Context appContext;
    private final String clientId;
    private final String aesKey;

    /**
     * Replaced by connectWithConfig and nulled by releaseClient. Readers copy it to a local first,
     * and async callbacks compare their copy with this field to ignore a client that has been
     * swapped out.
     */
    private volatile MqttAndroidClient client;
    /**
     * Token used by the latest connect attempt. An invalid-token notice copies it into
     * lastInvalidToken.
     */
    private volatile String currentToken;
    /**
     * connectWithConfig refuses any config carrying this token and backs off instead. A connect
     * attempt with any other token clears it.
     */
    private volatile String lastInvalidToken;

    public final MutableLiveData<MqttEvent> liveData = new MutableLiveData<>();
    /**
     * Topics re-subscribed on every connectComplete. Because the session is clean, the broker
     * keeps no subscriptions, so this set is the only record; "client_message" is always in it.
     */
    private final Set<String> topics = Collections.synchronizedSet(new HashSet<>());

    /**
     * Every delayed reconnect, refresh and disconnect fallback runs on the main looper, so
     * removeCallbacksAndMessages(null) in resetInternal cancels all pending ones.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the time a delayed reconnect is scheduled until it runs. While true, further
     * scheduleReconnect calls are dropped.
     */
    private boolean reconnecting = false;
    /**
     * Next backoff delay. Each schedule uses the current value and then doubles it up to the cap,
     * giving 3000, 6000, 12000, 24000, 48000, 60000, 60000 ms. A successful connect sets it back
     * to 3000.
     */
    private volatile long reconnectDelayMs = 3000L;
    private static final long RECONNECT_DELAY_MS = 3000L;
    private static final long RECONNECT_MAX_DELAY_MS = 60_000L;
    /**
     * How long disconnectThenConnect waits for the disconnect callback before connecting anyway.
     */
    private static final long DISCONNECT_CALLBACK_TIMEOUT_MS = 35_000L;

    /**
     * Set just before a connect call. It is cleared by connect success, failure or exception,
     * connectComplete, connectionLost, a refresh and a reset. While it is set, connectWithConfig
     * returns at once.
     */
    private volatile boolean connecting = false;
    private volatile boolean fetchingConfig = false;
    /**
     * Captured by each config fetch. resetInternal increments it, so callbacks from older fetches
     * see a mismatch and drop their result.
     */
    private volatile int configEpoch = 0;

    /**
     * Keeps the application context rather than the caller's context, since the singleton outlives
     * any screen.
     */
    private MqttManager(Context context, String clientId, String aesKey) {
        this.appContext = context.getApplicationContext();
        this.clientId = clientId;
        this.aesKey = aesKey;
        topics.add("client_message");
    }

    /**
     * First call wins. Later calls with a different clientId or aesKey are ignored silently.
     */
    public static synchronized void init(Context context, String clientId, String aesKey) {
        if (instance == null) {
            instance = new MqttManager(context, clientId, aesKey);
        }
    }

    public static MqttManager getInstance() {
        return instance;
    }

    /**
     * No-op if init() never ran.
     */
    public static void reset() {
        MqttManager manager = instance;
        if (manager != null) {
            manager.resetInternal();
        }
    }

    private void resetInternal() {
        // Cancels a pending backoff reconnect, a queued refresh and a disconnect fallback before
        // any state is cleared, so none of them can reconnect with old credentials.
        handler.removeCallbacksAndMessages(null);
        reconnecting = false;
        resetReconnectDelay();
        connecting = false;
        currentToken = null;
        lastInvalidToken = null;
        // Bumping the epoch makes a fetch already in flight drop its result, so config requested
        // before the reset is neither cached nor used to connect. Clearing fetchingConfig lets the
        // next start() fetch at once instead of waiting on that dropped fetch.
        configEpoch++;
        fetchingConfig = false;
        // releaseClient nulls the field before closing, so in-flight connect callbacks of the old
        // client fail their identity check and do nothing.
        releaseClient();
        // With the cache cleared, the next start() always fetches fresh config.
        clearCachedConfig();
    }

    /**
     * Returns early only when already connected. A connect already in progress is caught later by
     * the connecting flag in connectWithConfig.
     */
    public void start() {
        if (isConnected()) {
            return;
        }
        // Example: with expires 3600, if remainingMs reports 1,600,000 ms, that is below the
        // 1,800,000 ms half TTL, so null comes back and a fetch runs.
        CachedConfig cached = loadCachedConfig();
        if (cached != null) {
            Logger.debug(TAG, "start with cached mqtt config, remaining " + cached.config.remainingMs(cached.fetchAtMs) + "ms");
            connectWithConfig(cached.config);
        } else {
            fetchConfigAndConnect();
        }
    }

    /**
     * Synchronous disconnect of the current client. It does not null the client, cancel pending
     * reconnects or change any flag, and exceptions are only logged.
     */
    public void disconnect() {
        try {
            // 快照到本地变量，避免被 reset()/reconnect() 并发置 null
            MqttAndroidClient local = client;
            if (isClientConnected(local)) {
                local.disconnect();
                Logger.debug(TAG, "Disconnected");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Disconnect failed", e);
        }
    }

    /** isConnected() 抛错时兜底当作已断开，避免 caller crash */
    private static boolean isClientConnected(MqttAndroidClient c) {
        if (c == null) {
            return false;
        }
        try {
            return c.isConnected();
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            Logger.warn(TAG, "isConnected query failed, treat as disconnected: " + e.getMessage());
            return false;
        }
    }

    public boolean isConnected() {
        return isClientConnected(client);
    }

    public LiveData<MqttEvent> liveData() {
        return liveData;
    }

    /**
     * Always refetches config, even when a fresh cached config exists.
     */
    public void reconnect() {
        Logger.debug(TAG, "Manual reconnect called");
        refreshConfigAndReconnect();
    }

    /**
     * Runs on the main handler. Clearing connecting lets the refetched config connect even if an
     * earlier attempt never reported back. fetchingConfig is left alone, so a fetch already
     * pending absorbs this request.
     */
    private void refreshConfigAndReconnect() {
        handler.post(() -> {
            connecting = false;
            fetchConfigAndConnect();
        });
    }

    /**
     * Subscribes at QoS 0. The topic is recorded only after the subscribe call returns, so with no
     * client or on an exception it is not re-subscribed on the next connect. Errors are posted
     * with the topic as bizType.
     */
    public void subscribe(String topic) {
        try {
            MqttAndroidClient local = client;
            if (local == null) {
                return;
            }
            local.subscribe(topic, 0);
            topics.add(topic);
            Logger.debug(TAG, "Subscribed topic: " + topic);
        } catch (Exception e) {
            Logger.error(TAG, "Subscribe failed: " + topic, e);
            liveData.postValue(new MqttEvent(topic, null, e));
        }
    }

    /**
     * Removes the topic from the set even with no client, so later connects will not subscribe it.
     * If the unsubscribe call throws, the topic stays in the set.
     */
    public void unsubscribe(String topic) {
        try {
            MqttAndroidClient local = client;
            if (local == null) {
                topics.remove(topic);
                return;
            }
            local.unsubscribe(topic);
            topics.remove(topic);
            Logger.debug(TAG, "Unsubscribed topic: " + topic);
        } catch (Exception e) {
            Logger.error(TAG, "Unsubscribe failed: " + topic, e);
            liveData.postValue(new MqttEvent(topic, null, e));
        }
    }

    /**
     * Only one delayed attempt is queued at a time. The delay used now is the pre-doubling value,
     * so the first failure waits 3 s while the stored delay becomes 6 s.
     */
    private void scheduleReconnect() {
        if (reconnecting) {
            Logger.debug(TAG, "Already reconnecting, skip new reconnect request");
            return;
        }
        reconnecting = true;
        long delay = reconnectDelayMs;
        reconnectDelayMs = Math.min(reconnectDelayMs * 2, RECONNECT_MAX_DELAY_MS);
        Logger.debug(TAG, "Schedule reconnect in " + delay + " ms");
        handler.postDelayed(() -> {
            // Cleared before the attempt so that a failed fetch or connect inside it can schedule
            // the next backoff step.
            reconnecting = false;
            if (!isConnected()) {
                Logger.debug(TAG, "Attempting to reconnect...");
                fetchConfigAndConnect();
            } else {
                // Already connected when the timer fired, so the backoff goes back to its 3 s
                // start.
                resetReconnectDelay();
            }
        }, delay);
    }

    private void resetReconnectDelay() {
        reconnectDelayMs = RECONNECT_DELAY_MS;
    }

    // 拉配置 + connect；拉配置失败或配置无效时须显式 scheduleReconnect
    private void fetchConfigAndConnect() {
        // Only one config request per epoch runs at a time. A call made while one is pending
        // returns without fetching; a stale fetch leaves the flag to the epoch's own request.
        if (fetchingConfig) {
            return;
        }
        fetchingConfig = true;
        // Captured before the async request so the callbacks can tell whether resetInternal ran in
        // between.
        final int epoch = configEpoch;
        AMServer.getMqttAccessConfig(new AMRetrofitCallback<MqttAccessConfig>() {
            @Override
            public void success(MqttAccessConfig config) {
                // A stale result also leaves fetchingConfig untouched, because the reset already
                // cleared it and a newer fetch may now own it.
                if (epoch != configEpoch) {
                    Logger.debug(TAG, "config epoch changed (logout/switch), drop stale fetch result");
                    return;
                }
                // Cleared before connecting so the failure paths below can start another fetch
                // through scheduleReconnect.
                fetchingConfig = false;
                if (config == null || !config.isValid()) {
                    Logger.info(TAG, "mqtt access config invalid");
                    Analytics.getInstance().sendPerf("jpush",  "mqtt_config_failed");
                    scheduleReconnect();
                    return;
                }
                // Cached with the current time as fetch_at before the connect attempt, so the
                // cache holds this config even if connecting fails.
                saveCachedConfig(config);
                Analytics.getInstance().sendPerf("jpush",  "mqtt_config_success");
                connectWithConfig(config);
            }

            @Override
            public void failed(int code, String errMsg) {
                if (epoch != configEpoch) {
                    return;
                }
                fetchingConfig = false;
                Logger.info(TAG, "fetch mqtt config failed: " + code + ", " + errMsg);
                Analytics.getInstance().sendPerf("jpush",  "mqtt_config_failed");
                scheduleReconnect();
            }
        });
    }

    /**
     * Steps, in order: skip if a connect is in flight, refuse a rejected token, decrypt the
     * username, build the URI, reuse or replace the client, then connect. The order matters
     * because connecting is only set after every early return.
     */
    private void connectWithConfig(MqttAccessConfig config) {
        if (connecting) {
            Logger.debug(TAG, "connect already in flight, skip");
            return;
        }
        String token = config.getToken();
        // broker 拒绝过的 token 被服务端重新下发时不 connect，退避后重新拉取
        if (!TextUtils.isEmpty(lastInvalidToken) && TextUtils.equals(token, lastInvalidToken)) {
            Logger.warn(TAG, "broker rejected this token and server reissued the same one, back off and wait for a fresh token");
            scheduleReconnect();
            return;
        }
        // An empty decrypt result drops the cached config, so the next start() fetches instead of
        // reusing it, and returns without connecting.
        String username = MqttAesCrypto.decrypt(config.getEncryptedUsername(), aesKey);
        if (TextUtils.isEmpty(username)) {
            Logger.info(TAG, "decrypt mqtt username failed, drop cache and refetch");
            Analytics.getInstance().sendPerf("jpush",  "mqtt_decrypt_failed");
            clearCachedConfig();
            return;
        }
        // A host with no dot is treated as an instance name and gets a fixed broker domain
        // appended; a host containing a dot is used as given.
        String hostName = config.getHost().contains(".") ? config.getHost() : config.getHost() + ".mqtt.aliyuncs.com";
        String serverUri = "ssl://" + hostName + ":8883";

        MqttAndroidClient local = this.client;
        // The client is reused only when the server URI is unchanged. Otherwise the old one is
        // fully released and a new auto-ack client is created with the shared mqttCallback.
        if (local == null || !TextUtils.equals(serverUri, local.getServerURI())) {
            releaseClient();
            this.client = new MqttAndroidClient(appContext, serverUri, clientId, Ack.AUTO_ACK);
            this.client.setCallback(mqttCallback);
        }

        MqttConnectOptions options = new MqttConnectOptions();
        // The library's own reconnect is off because scheduleReconnect owns retries. Clean
        // sessions are why connectComplete re-subscribes every topic.
        options.setAutomaticReconnect(false);
        options.setCleanSession(true);
        options.setKeepAliveInterval(60);
        options.setUserName(username);
        // Adds the "R|" prefix once: token "abc" becomes "R|abc", and "R|abc" stays as it is.
        String mqttPassword = token.startsWith("R|") ? token : "R|" + token;
        options.setPassword(mqttPassword.toCharArray());

        // Recorded before connecting so an invalid-token notice during this session names this
        // token.
        currentToken = token;
        lastInvalidToken = null;

        // Set only after all early returns above, so a refused or skipped attempt cannot leave the
        // flag stuck.
        connecting = true;

        Logger.debug(TAG, "mqtt connecting, uri=" + serverUri + ", clientId=" + clientId);
        MqttAndroidClient current = this.client;
        // current equals local only when the existing client was reused, since a freshly created
        // client is never connected. A live session must close before new credentials can be sent.
        if (current == local && isClientConnected(current)) {
            // 同一 client 已连接时先断开，再用新凭证连接
            disconnectThenConnect(current, options);
        } else {
            connect(options);
        }
    }

    // 先异步 disconnect 旧 session（带超时兜底）再 connect 新 session
    private void disconnectThenConnect(MqttAndroidClient oldClient, MqttConnectOptions options) {
        AtomicBoolean fired = new AtomicBoolean(false);
        // proceed hops to the main handler and connects only if the client was not reset or
        // replaced while the disconnect was pending.
        Runnable proceed = () -> handler.post(() -> {
            if (oldClient != this.client) {
                Logger.debug(TAG, "client replaced during credential refresh, skip connect");
                return;
            }
            connect(options);
        });
        // Runs on the handler after the timeout. It does nothing if a disconnect callback already
        // won the race.
        Runnable fallback = () -> {
            if (fired.compareAndSet(false, true)) {
                Logger.warn(TAG, "disconnect callback timeout, connect anyway");
                proceed.run();
            }
        };
        try {
            oldClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (fired.compareAndSet(false, true)) {
                        handler.removeCallbacks(fallback);
                        proceed.run();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (fired.compareAndSet(false, true)) {
                        handler.removeCallbacks(fallback);
                        Logger.warn(TAG, "disconnect before credential refresh failed: "
                                + (exception != null ? exception.getMessage() : "unknown"));
                        proceed.run();
                    }
                }
            });
            // Posted after the disconnect call. If a callback fired first, its removeCallbacks
            // found nothing to remove, but the late fallback then fails compareAndSet and does
            // nothing.
            handler.postDelayed(fallback, DISCONNECT_CALLBACK_TIMEOUT_MS);
        } catch (Throwable t) {
            Logger.error(TAG, "disconnect before credential refresh threw", t);
            if (fired.compareAndSet(false, true)) {
                proceed.run();
            }
        }
    }

    /**
     * Connects whatever client is current at call time. Both callbacks compare that snapshot with
     * the field and do nothing for a replaced client. Success does not reset the backoff;
     * connectComplete does.
     */
    private void connect(MqttConnectOptions options) {
        MqttAndroidClient local = client;
        if (local == null) {
            return;
        }
        try {
            local.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (local != client) {
                        return;
                    }
                    connecting = false;
                    Logger.debug(TAG, "mqtt connect onSuccess");
                    Analytics.getInstance().sendPerf("jpush",  "mqtt_onSuccess");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // 忽略已被替换的旧 client 的失败回调
                    if (local != client) {
                        Logger.debug(TAG, "stale client connect onFailure ignored");
                        return;
                    }
                    connecting = false;
                    Logger.info(TAG, "mqtt connect onFailure: " + (exception != null ? exception.getMessage() : "unknown"));
                    Analytics.getInstance().sendPerf("jpush",  "mqtt_onFailure");
                    scheduleReconnect();
                }
            });
        } catch (Exception e) {
            // connecting is cleared only for the current client, so a stale client cannot unblock
            // a newer attempt.
            if (local == client) {
                connecting = false;
            }
            Logger.info(TAG, "mqtt connect exception: " + e.getMessage());
            // Posted with a null bizType and a null payload, so observers see only the error.
            liveData.postValue(new MqttEvent(null, null, e));
            scheduleReconnect();
        }
    }

    /**
     * The field is nulled first so concurrent readers stop using the old client. Disconnect, close
     * and unregister each have their own catch, so one failure does not skip the rest.
     */
    private void releaseClient() {
        MqttAndroidClient oldClient = client;
        client = null;
        if (oldClient == null) {
            return;
        }
        // 逐步释放，任何一步抛错都不阻断后续步骤
        try {
            if (isClientConnected(oldClient)) {
                oldClient.disconnect();
            }
        } catch (Throwable t) {
            Logger.error(TAG, "disconnect old mqtt client failed", t);
        }
        try {
            oldClient.close();
        } catch (Throwable t) {
            Logger.error(TAG, "close old mqtt client failed", t);
        }
        try {
            oldClient.unregisterResources();
        } catch (Throwable t) {
            Logger.error(TAG, "unregister old mqtt client resources failed", t);
        }
    }

    private void clearCachedConfig() {
        getConfigPreferences().edit().clear().apply();
    }

    /**
     * Written with apply(), so the write is asynchronous. fetch_at is the time of saving, not of
     * the server response.
     */
    private void saveCachedConfig(MqttAccessConfig config) {
        getConfigPreferences().edit()
                .putString(KEY_CONFIG_HOST, config.getHost())
                .putString(KEY_CONFIG_ENCRYPTED_USERNAME, config.getEncryptedUsername())
                .putString(KEY_CONFIG_TOKEN, config.getToken())
                .putInt(KEY_CONFIG_EXPIRES, config.getExpires())
                .putLong(KEY_CONFIG_FETCH_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * APP 重启时读取上一次缓存的 mqtt_access_config：
     *  - expires<=0 / fetchAt<=0 / 配置无效 → 视为空，走原拉取路径；
     *  - 余量 < 总 TTL 一半 → 视为"快过期"，也走原拉取路径。
     */
    private CachedConfig loadCachedConfig() {
        SharedPreferences preferences = getConfigPreferences();
        int expires = preferences.getInt(KEY_CONFIG_EXPIRES, 0);
        long fetchAt = preferences.getLong(KEY_CONFIG_FETCH_AT, 0L);
        // Missing keys read as 0, so an empty or cleared file gives null here.
        if (expires <= 0 || fetchAt <= 0L) {
            return null;
        }
        MqttAccessConfig config = new MqttAccessConfig();
        config.setHost(preferences.getString(KEY_CONFIG_HOST, ""));
        config.setEncryptedUsername(preferences.getString(KEY_CONFIG_ENCRYPTED_USERNAME, ""));
        config.setToken(preferences.getString(KEY_CONFIG_TOKEN, ""));
        config.setExpires(expires);
        if (!config.isValid()) {
            return null;
        }
        long remainingMs = config.remainingMs(fetchAt);
        // The 1000L literal makes the product a long, so large expires values do not overflow int.
        // Example: expires 7200 gives a half TTL of 3,600,000 ms.
        long halfTtlMs = (expires * 1000L) / 2L;
        if (remainingMs < halfTtlMs) {
            Logger.debug(TAG, "cached mqtt config stale, remaining=" + remainingMs + "ms");
            return null;
        }
        return new CachedConfig(config, fetchAt);
    }

    private SharedPreferences getConfigPreferences() {
        return appContext.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Removing the key lets the next merger insert a score-activity item again on the same day.
     */
    public static void clearScoreActivityEnqueueRecord() {
        synchronized (SCORE_ACTIVITY_ENQUEUE_LOCK) {
            getNotificationPreferences().edit()
                    .remove(KEY_SCORE_ACTIVITY_LAST_ENQUEUE_DAY)
                    .apply();
        }
    }

    private static SharedPreferences getNotificationPreferences() {
        return AppContext.getInstance().getContext()
                .getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Not zero-padded but unique per local day because the year is included: day 45 gives the
     * year, a dash, then "45". It uses the default time zone.
     */
    private static String getCurrentLocalDay() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * Read-only check used by getNotifyData to skip the score request. The actual claim happens in
     * markScoreActivityEnqueuedToday.
     */
    private static boolean hasScoreActivityEnqueuedToday() {
        synchronized (SCORE_ACTIVITY_ENQUEUE_LOCK) {
            String today = getCurrentLocalDay();
            String lastEnqueueDay = getNotificationPreferences()
                    .getString(KEY_SCORE_ACTIVITY_LAST_ENQUEUE_DAY, "");
            return TextUtils.equals(today, lastEnqueueDay);
        }
    }

    /** 插入领积分福利前标记当前日期，保证同一天只插入一次 */
    private static boolean markScoreActivityEnqueuedToday() {
        // The read and the write happen under one lock, so when two mergers finish on the same day
        // only one gets true and inserts the item.
        synchronized (SCORE_ACTIVITY_ENQUEUE_LOCK) {
            SharedPreferences preferences = getNotificationPreferences();
            String today = getCurrentLocalDay();
            if (TextUtils.equals(today,
                    preferences.getString(KEY_SCORE_ACTIVITY_LAST_ENQUEUE_DAY, ""))) {
                return false;
            }
            preferences.edit()
                    .putString(KEY_SCORE_ACTIVITY_LAST_ENQUEUE_DAY, today)
                    .apply();
            return true;
        }
    }

    /** 合并通知数据与领积分福利，两路请求都完成后统一发送广播 */
    public static final class NotifyDataMerger {
        /**
         * Each completion method sets its own data and flag once. The private constructor means
         * only getNotifyData creates mergers, one per call.
         */
        private NotificationData notificationData;
        private ScoreActivityStatusData scoreActivityData;
        private boolean broadcastSent;
        private boolean notificationCompleted;
        private boolean scoreActivityCompleted;

        private NotifyDataMerger() {
        }

        /**
         * Always reached through a synchronized completion method, so the fields are read under
         * the merger's monitor. It runs its body only once, after both sources have reported.
         */
        private void mergeAndBroadcastIfReady() {
            if (broadcastSent || !notificationCompleted || !scoreActivityCompleted) {
                return;
            }
            broadcastSent = true;
            // A failed notification fetch becomes an empty NotificationData. The list is copied so
            // the fetched list is never mutated.
            NotificationData merged = notificationData != null
                    ? notificationData : new NotificationData();
            ArrayList<NotificationData.TaskItem> list = merged.getList() == null
                    ? new ArrayList<>()
                    : new ArrayList<>(merged.getList());
            // A score item is added only for status -1 and only if today's slot is still free. It
            // goes at index 0 so it leads the list.
            if (scoreActivityData != null
                    && scoreActivityData.getStatus() == -1
                    && markScoreActivityEnqueuedToday()) {
                NotificationData.TaskItem taskItem = new NotificationData.TaskItem();
                taskItem.setTitle(scoreActivityData.getTitle());
                taskItem.setContent(scoreActivityData.getContent());
                taskItem.setEvent_type("consume_score");
                list.add(0, taskItem);
            }
            merged.setList(list);
            // Nothing is broadcast when the notification source gave null and no score item was
            // added. A successful but empty notification still broadcasts.
            if (list.isEmpty() && notificationData == null) {
                return;
            }
            Log.d("NotifyUtil", "success: 合并通知数据并发送广播");
            Intent intent = new Intent("action_local_broadcast");
            intent.putExtra("message_data", merged);
            LocalBroadcastManager
                    .getInstance(AppContext.getInstance().getContext())
                    .sendBroadcast(intent);
        }

        public synchronized void onNotificationCompleted(NotificationData data) {
            this.notificationData = data;
            this.notificationCompleted = true;
            mergeAndBroadcastIfReady();
        }

        public synchronized void onScoreActivityCompleted(ScoreActivityStatusData data) {
            this.scoreActivityData = data;
            this.scoreActivityCompleted = true;
            mergeAndBroadcastIfReady();
        }
    }

    /** 拉取通知数据和领积分福利，合并后统一发送广播 */
    public static void getNotifyData() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        NotifyDataMerger merger = new NotifyDataMerger();
        AMServer.getNotification(new AMRetrofitCallback<NotificationData>() {
            @Override
            public void failed(int code, String errMsg) {
                merger.onNotificationCompleted(null);
            }

            @Override
            public void success(NotificationData notificationData) {
                merger.onNotificationCompleted(notificationData);
            }
        });

        if (hasScoreActivityEnqueuedToday()) {
            merger.onScoreActivityCompleted(null);
        } else {
            AMServer.getScoreActivityStatus(new AMRetrofitCallback<ScoreActivityStatusData>() {
                @Override
                public void failed(int code, String errMsg) {
                    merger.onScoreActivityCompleted(null);
                }

                @Override
                public void success(ScoreActivityStatusData data) {
                    merger.onScoreActivityCompleted(data);
                }
            });
        }
    }

    /**
     * Pairs a loaded config with its fetch time so start() can log the remaining lifetime.
     */
    public static final class CachedConfig {
        final MqttAccessConfig config;
        final long fetchAtMs;

        public CachedConfig(MqttAccessConfig config, long fetchAtMs) {
            this.config = config;
            this.fetchAtMs = fetchAtMs;
        }
    }

    /**
     * bizType holds a biz_type, a topic on subscribe errors, a fixed label on connection loss, or
     * null on connect exceptions. createdAtMs stamps each event when it is built.
     */
    public static class MqttEvent {
        public final String bizType;
        public final String payload;
        public final Throwable error;
        public final long createdAtMs;

        public MqttEvent(String bizType, String payload, Throwable error) {
            this.bizType = bizType;
            this.payload = payload;
            this.error = error;
            this.createdAtMs = System.currentTimeMillis();
        }
    }

    /**
     * One callback instance is shared by every client created by connectWithConfig.
     */
    private final MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Logger.debug(TAG, "connectComplete, reconnect=" + reconnect + ", serverURI=" + serverURI);
            // Iterating a synchronized set needs its lock. subscribe() adds topics already
            // present, which leaves the set unchanged, so the iteration is not disturbed.
            synchronized (topics) {
                for (String topic : topics) {
                    subscribe(topic);
                }
            }
            // Any completed connect clears all three flags and restarts the backoff at 3 s.
            reconnecting = false;
            resetReconnectDelay();
            connecting = false;
        }

        @Override
        public void connectionLost(Throwable cause) {
            connecting = false;
            Logger.info(TAG, "connectionLost: " + (cause != null ? cause.getMessage() : "unknown cause"));
            Analytics.getInstance().sendPerf("jpush",  "mqtt_connectionLost");
            // Reports the loss with the label "notification_feeds" and the cause, then lets
            // scheduleReconnect pick the delay.
            liveData.postValue(new MqttEvent("notification_feeds",null, cause));
            scheduleReconnect();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // Both token notice topics match this prefix and skip the JSON path, since their
                // payload is only logged.
                if (topic != null && topic.startsWith("$SYS/token")) {
                    handleTokenNotice(topic, message);
                    return;
                }
                if (message != null && message.getPayload() != null) {
                    // Decoded with the platform default charset. A payload that is not a JSON
                    // object throws and is only logged by the catch below.
                    String payload = new String(message.getPayload());
                    JSONObject json = new JSONObject(payload);
                    String bizType = json.optString("biz_type");
                    // Messages without a biz_type are only logged.
                    if (!TextUtils.isEmpty(bizType)) {
                        // 上传接收到的自定义消息类型
                        Map<String,Object> customParams = new HashMap<>();
                        customParams.put("ct", "mqtt_customMessage");
                        customParams.put("ctvl", bizType);
                        Analytics.getInstance().sendPerfWithParams("jpush", customParams);
                        handleMessage(bizType,json,payload);
                    }
                    Logger.debug(TAG, "messageArrived topic=" + topic + ", message=" + payload);
                }

            } catch (Throwable ex) {
                Logger.error(TAG, "messageArrived error", ex);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * Both notice kinds refetch and reconnect. Only an invalid notice records the current token,
     * so if the server reissues that same token, connectWithConfig backs off instead of
     * reconnecting.
     */
    private void handleTokenNotice(String topic, MqttMessage message) {
        String payload = message != null && message.getPayload() != null
                ? new String(message.getPayload())
                : "";
        boolean invalid = TextUtils.equals(TOPIC_TOKEN_INVALID_NOTICE, topic);
        Logger.debug(TAG, "mqtt token notice: " + topic + ", payload=" + payload);
        Analytics.getInstance().sendPerf("jpush",  invalid ? "mqtt_token_invalid" : "mqtt_token_expire");
        if (invalid) {
            lastInvalidToken = currentToken;
        }
        // 重新拉取配置并重建连接
        refreshConfigAndReconnect();
    }

    /**
     * Routes in order: new_message goes to its own handler, daily score only posts an event, and
     * any other non-empty type posts an event. Forum, conversation_finish and consume-score
     * messages then may trigger a notification fetch.
     */
    private void handleMessage(String bizType,JSONObject json, String payload) throws JSONException {
        if (TextUtils.equals("notify.new_message", bizType)) {
            handleNewMessageNotify(json , payload);
            return;
        }

        if (TextUtils.equals(BIZ_NOTIFY_DAILY_SCORE, bizType)) {
            Logger.debug(TAG, "dispatch daily score mqtt event: " + payload);
            liveData.postValue(new MqttEvent(BIZ_NOTIFY_DAILY_SCORE, payload, null));
            return;
        }

        if (!TextUtils.isEmpty(bizType)) {
            // 分发事件
            liveData.postValue(new MqttEvent(bizType, payload, null));
        }
        // 处理论坛、对话完成与积分消耗消息
        if (TextUtils.equals("forum", bizType)||TextUtils.equals("conversation_finish", bizType)||TextUtils.equals("notify.consume_score", bizType)) {
            // In the foreground the fetch runs now; in the background only pendingNotifyFetch is
            // set.
            if (!AppConfig.getInstance().inBackground) {
                Logger.info(TAG, "[onMessage] 前台");
                boolean unread = false;
                int status = 0;
                // extra is read only when it is a JSON object. Otherwise unread stays false and
                // status stays 0.
                if (json != null && json.has("extra") && json.opt("extra") instanceof JSONObject) {
                    JSONObject extra = json.getJSONObject("extra");
                    unread = extra.optBoolean("is_unread", false);
                    status = extra.optInt("status", 0);
                }
                // Forum messages always fetch; the other two need is_unread or status 2.
                // conversation_finish for the conversation currently open skips the fetch.
                if (unread || TextUtils.equals("forum", bizType)||status == 2) {
                    if (TextUtils.equals("conversation_finish", bizType)) {
                        String conversationId = json.optString("content");
                        String currentConversationId = AppConfig.getInstance().currentConversationId;
                        if ((!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(currentConversationId)
                                && TextUtils.equals(conversationId, currentConversationId))) {
                            Logger.debug(TAG, "conversation_finish is current conversation, skip notify");
                        } else {
                            getNotifyData();
                        }
                    } else {
                        getNotifyData();
                    }
                }
            } else {
                Logger.info(TAG, "[onMessage] 后台");
                AppConfig.getInstance().pendingNotifyFetch = true;
            }
        }
    }

    /**
     * Walks extra.payload.notify_new_message and returns silently if any level is missing. sender
     * is optional and its fields fall back to empty strings.
     */
    private void handleNewMessageNotify(JSONObject json, String payload) {
        try {
            JSONObject extra = json.optJSONObject("extra");
            if (extra == null) return;
            JSONObject payloadObj = extra.optJSONObject("payload");
            if (payloadObj == null) return;
            JSONObject notifyObj = payloadObj.optJSONObject("notify_new_message");
            JSONObject sender = payloadObj.optJSONObject("sender");
            if (notifyObj == null) return;

            String content = notifyObj.optString("content");
            String senderName = sender != null ? sender.optString("name") : "";
            String conversationId = notifyObj.optString("conversation_id");
            String assistantId = sender != null ? sender.optString("id") : "";
            String senderId = sender != null ? sender.optString("id") : "";
            String conversationType = notifyObj.optString("conversation_type");

            // 如果是消息类型是"feishu", "wechat"直接不处理消息
            if (TextUtils.equals("wechat" , conversationType) || TextUtils.equals("feishu" , conversationType)) {
                return;
            }

            String currentUserId = AppConfig.getInstance().getUserId();
            // Messages whose sender id equals the current user id produce no event and no
            // broadcast.
            if (!TextUtils.isEmpty(senderId) && TextUtils.equals(senderId, currentUserId)) {
                Logger.debug(TAG, "Message sent by self, skipping notification and red dot update.");
                return;
            }

            // Nothing is posted while the user is viewing that same conversation.
            if (!TextUtils.isEmpty(conversationId) && TextUtils.equals(conversationId, AppConfig.getInstance().currentConversationId)) {
                Logger.debug(TAG, "User is in the same conversation, skipping notification popup.");
                return;
            }

            String feedsType = "notify.new_message";
            // Events are posted before the route is built, and chat_agent messages get a second
            // event under their own type.
            liveData.postValue(new MqttEvent(feedsType, payload, null));

            if (TextUtils.equals("chat_agent" , conversationType)) {
                String feeds = "chat_agent";
                liveData.postValue(new MqttEvent(feeds, payload, null));
            }
            String conversationGroupId = notifyObj.optString("group_id");
            String groupTargetId = notifyObj.optString("message_id");
            String messageId = notifyObj.optString("history_id");

            boolean isGroup = TextUtils.equals("group", conversationType);
            boolean isTopic = TextUtils.equals("wechat", conversationType) || TextUtils.equals("sub", conversationType) || TextUtils.equals("feishu", conversationType);
            String title = notifyObj.optString("conversation_title", "");
            
            String chatMode;
            // Group ids are URL-encoded: group g1 and target m1 give
            // "/groupChat?groupId=g1&targetId=m1". The title falls back to group_name, then to a
            // fixed label.
            if (isGroup) {
                chatMode = String.format("/groupChat?groupId=%s&targetId=%s", 
                        Uri.encode(conversationGroupId), Uri.encode(groupTargetId));
                if (TextUtils.isEmpty(title)) {
                    title = notifyObj.optString("group_name", "群聊消息");
                }
            } else if (TextUtils.equals("chat_agent", conversationType)) {
                // 处理 chat_agent 消息格式
                String finalAssistantId = TextUtils.isEmpty(assistantId) ? "65940acff94777010aa6b796" : assistantId;
                // conversationId 在 chat_agent 场景下作为对话id
                chatMode = String.format("mainChatHistory:%s:%s:%s",
                        finalAssistantId,
                        conversationId,
                        "chat_agent");
                if (TextUtils.isEmpty(title)) {
                    title = senderName;
                }
            } else {
                String finalAssistantId = TextUtils.isEmpty(assistantId) ? "6463990807865c3639433434" : assistantId;
                // Example: assistant a, conversation c, history h and type "sub" give
                // "/clawChat?assistantId=a&conversationId=c&targetId=h&is_topic=1".
                chatMode = String.format("/clawChat?assistantId=%s&conversationId=%s&targetId=%s%s",
                        Uri.encode(finalAssistantId),
                        Uri.encode(conversationId),
                        Uri.encode(messageId),
                        isTopic ? "&is_topic=1" : "");
                if (TextUtils.isEmpty(title)) {
                    title = senderName;
                }
            }

            // 处理通知内容
            StringBuilder displayContent = new StringBuilder();
            
            // @ 提示
            boolean isMentioned = false;
            String currentAssistantId = AppConfig.getInstance().getUserId();
            // The mention marker is checked only in groups, by matching the current user id
            // against each entry of mention_ids.
            if (isGroup && !notifyObj.isNull("mention_ids")) {
                JSONArray mentionIds = notifyObj.optJSONArray("mention_ids");
                if (mentionIds != null && !TextUtils.isEmpty(currentAssistantId)) {
                    for (int i = 0; i < mentionIds.length(); i++) {
                        if (TextUtils.equals(currentAssistantId, mentionIds.optString(i))) {
                            isMentioned = true;
                            break;
                        }
                    }
                }
            }
            if (isMentioned) {
                displayContent.append("[有人@我] ");
            }

            // 群聊且有发送者名字时附加发送者名字
            if (isGroup && !TextUtils.isEmpty(senderName)) {
                displayContent.append(senderName).append(": ");
            }
            displayContent.append(content);

            NotificationData.TaskItem taskItem = new NotificationData.TaskItem();
            taskItem.setTitle(title);
            taskItem.setContent(displayContent.toString());
            taskItem.setEvent_type("new_message");
            taskItem.setConversation_id(conversationId);
            taskItem.setAssistant_id(assistantId);
            taskItem.setChatMode(chatMode);

            NotificationData notificationData = new NotificationData();
            ArrayList<NotificationData.TaskItem> list = new ArrayList<>();
            list.add(taskItem);
            notificationData.setList(list);

            Logger.debug(TAG, "Broadcasting new message. Route: " + chatMode + ", Content: " + displayContent.toString());

            // Broadcasts a one-item list straight away. In the background it also sets
            // pendingNotifyFetch so a full notification fetch can follow.
            Intent intent = new Intent("action_local_broadcast");
            intent.putExtra("message_data", notificationData);
            LocalBroadcastManager.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
            if (AppConfig.getInstance().inBackground) {
                AppConfig.getInstance().pendingNotifyFetch = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "handleNewMessageNotify error", e);
        }
    }
}
