/*
 * Runs the main process's startup: attachBaseContext stamps the start time, and onCreate gates
 * everything on privacy consent, then sets up analytics, deep links, push, theming and a shared
 * Flutter engine group, and finally starts MQTT. Two listeners registered in onCreate drive the
 * recurring work. Creating MainActivity records today as the refresh day. Each return to the
 * foreground may refetch client config hourly, refresh the token daily or every two hours, and
 * fetch pending notifications. The timestamp fields and lastRefreshDay are the state these
 * callbacks share with onCreate.
 */
package com.torrator.qingyan.process;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.util.ChannelUtils;
import app.util.MqttNotifyHelper;
import app.util.PushCollectionConfig;
import app.util.VerifySdkConfig;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jiguang.jmlinksdk.api.JMLinkAPI;

import com.torrator.qingyan.AppLifecycleMonitor;
import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.flutter.FlutterRouterManager;
import com.torrator.qingyan.flutter.HomeFlutterFragment;
import com.torrator.qingyan.network.mqtt.MqttManager;
import com.torrator.qingyan.push.MqttListenerService;
import androidx.core.content.ContextCompat;
import com.torrator.qingyan.security.NativeKeyStore;

import io.flutter.embedding.engine.FlutterEngineGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import push.MobPushManager;

import app.util3.AppConfig;
import app.util3.AppInitializer;
import app.util3.DebugUtils;
import app.util3.ProviderHolder;
import app.util3.ThemeUtils;
import app.util3.Analytics;
import app.util3.AppContext;

import app.agent.ApmInitializer;

import com.elvishew.xlog.XLog;
import app.logging.Logger;

import loginutils.LoginUtils;
import loginutils.UserInfoRefresher;

import app.moblink.MobLinkManager;

import sdk.SdkManager;

import experiment.ExperimentManager;

public class MainProcessLauncher extends AppInitializer {
    public final String logTag = "MainProcessLauncher ";

    /**
     * Epoch millis, set in attachBaseContext; onCreate sets it only if still unset. Zero means unset, and the
     * launch metric at the end of onCreate is skipped.
     */
    public static long appStartTimeMillis = 0;
    /**
     * Set when the app goes to the background. A foreground within 5000 ms of it counts as a hot
     * start. It is zero until the first background, so the first foreground is never a hot start.
     */
    public long backgroundTimeMillis = 0;
    /**
     * Start of the two-hour token refresh window. onCreate and the daily refresh both reset it,
     * and zero disables the two-hour check.
     */
    public long tokenRefreshTimeMillis = 0;
    /**
     * Start of the hourly client-config window. While it is zero the foreground check never fires;
     * onCreate sets it.
     */
    public long hourlyTaskTimeMillis = 0;
    /**
     * Day string of the last daily refresh, in the getTodayDate format. It is null until set, and
     * null never equals today's date.
     */
    public String lastRefreshDay;

    public static FlutterEngineGroup flutterEngineGroup;

    /**
     * Formats the current date as yyyy-MM-dd with a fixed locale, so the strings compared and
     * stored for the daily refresh do not vary with the device language.
     */
    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Taken as early as the process allows, so the launch metric at the end of onCreate spans
        // from attach to the end of startup.
        appStartTimeMillis = System.currentTimeMillis();
        Log.d(logTag, "attachBaseContext: " + appStartTimeMillis);
    }

    /**
     * Builds the client id from the environment's group and the device's Android id, picks the AES
     * key, then starts the manager and its listener service. Analytics.androidId must already be
     * set, and onCreate does this via initAndroidId before calling here. Example: a debug build in
     * the test environment gets GID_TEST@@@ plus the id with the test key, while a release build
     * in the test environment keeps GID_TEST but uses the production key.
     */
    public final void initMqtt() {
        String groupId;
        String aesKey;
        if (AppConfig.getInstance().isTestEnv()) {
            groupId = "GID_TEST";
        } else {
            groupId = "GID_PROD";
        }
        String clientId = groupId + "@@@" + Analytics.androidId;
        if (DebugUtils.isDebug() && AppConfig.getInstance().isTestEnv()) {
            aesKey = NativeKeyStore.getMqttAesKeyTest();
        } else {
            aesKey = NativeKeyStore.getMqttAesKeyProd();
        }
        MqttManager.init(AppContext.getInstance().getContext(), clientId, aesKey);
        MqttManager.getInstance().start();
        // The foreground service relays the manager's events; it needs the manager started above.
        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), MqttListenerService.class));
    }

    /**
     * Marks today as already refreshed, both in memory and in the preference that
     * refreshTokenIfNewDay reads, so the daily refresh does not run again that day. apply writes
     * asynchronously.
     */
    public final void saveLastRefreshDay() {
        lastRefreshDay = getTodayDate();
        getApplicationContext()
                .getSharedPreferences("daily_token_refresh", Context.MODE_PRIVATE)
                .edit()
                .putString("last_day", lastRefreshDay)
                .apply();
    }

    /**
     * A failure here is only logged, so launch carries on without the prewarmed home engine.
     */
    public final void preWarmFlutterEngine() {
        try {
            HomeFlutterFragment.preWarmEngine(getApplicationContext());
        } catch (Exception e) {
            Logger.warn(logTag, "failed to pre-warm flutter home engine. " + e.getMessage());
        }
    }

    /**
     * Re-logs in at most once per calendar day. The in-memory day is checked first, then login
     * state and both tokens, and only then the stored day, so a new process still sees a refresh
     * made earlier that day. Example: if last_day holds yesterday and the user is logged in with
     * both tokens, today is written, the two-hour window restarts and reLogin runs.
     */
    public final void refreshTokenIfNewDay() {
        String todayDate = getTodayDate();
        if (TextUtils.equals(todayDate, lastRefreshDay)) {
            return;
        }
        Context refreshContext = getApplicationContext();
        if (!AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        String accessToken = AppConfig.getInstance().getAccessToken(refreshContext);
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(AppConfig.getInstance().getRefreshToken(refreshContext))) {
            return;
        }
        SharedPreferences prefs = refreshContext.getSharedPreferences("daily_token_refresh", Context.MODE_PRIVATE);
        String lastDay = prefs.getString("last_day", "");
        if (TextUtils.equals(lastDay, todayDate)) {
            return;
        }
        // Today is recorded before reLogin is called, so later foregrounds that day return at the
        // in-memory or stored-day check.
        prefs.edit()
                .putString("last_day", todayDate)
                .apply();
        lastRefreshDay = todayDate;
        // Restarting the two-hour window here keeps the foreground handler from re-logging in
        // again right after this daily refresh.
        tokenRefreshTimeMillis = System.currentTimeMillis();
        LoginUtils.reLogin(null);
        Analytics.getInstance().sendPerf("token_refresh_foreground", "token_refresh_daily");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The chat input and the older hosts log through XLog, which throws until it is initialised.
        XLog.init();
        // Without consent nothing else is set up: no SDKs, no lifecycle listeners and no MQTT, and
        // the deep-link manager is released. The flag is passed to JCollectionAuth in both cases.
        final boolean hasAgreedPrivacy = AppConfig.getInstance().hasAgreedPrivacy(getApplicationContext());
        JCollectionAuth.setAuth(getApplicationContext(), hasAgreedPrivacy);
        if (!hasAgreedPrivacy) {
            Log.d(logTag, "onCreate called. stop init!! u must agree privacy agreement.");
            MobLinkManager.release(getAMApplication());
            return;
        }

        // 初始化代码放这里
        Log.d(logTag, "launch: ");

        SdkManager.getInstance().init(getApplicationContext());

        // initAndroidId must run before initMqtt, which builds the client id from
        // Analytics.androidId.
        Analytics.getInstance().initAndroidId();
        Analytics.getInstance().sendLaunch();
        ApmInitializer.getInstance().setup();

        ProviderHolder.setProvider(new UserInfoRefresher());

        //定时刷新客户端配置
        hourlyTaskTimeMillis = System.currentTimeMillis();
        // The hourly refresh counts from here, so the config is fetched once at launch as well.
        LoginUtils.fetchClientConfig(getApplicationContext());

        // The two-hour token window starts at launch, so the first foreground refresh comes no
        // earlier than two hours after this.
        tokenRefreshTimeMillis = System.currentTimeMillis();
        if (appStartTimeMillis == 0) {
            appStartTimeMillis = System.currentTimeMillis();
        }

        // jmlink
        JMLinkAPI.getInstance().init(getApplicationContext());
        JMLinkAPI.getInstance().setDebugMode(DebugUtils.isDebug());

        MobLinkManager.init(getAMApplication());
        MobPushManager.initPush(getAMApplication());
        ThemeUtils.init(getAMApplication());
        // Experiments are only set up for the channel that ChannelUtils matches.
        if (ChannelUtils.isTargetChannel(getApplicationContext())) {
            ExperimentManager.initExperiment();
        }
        // Debug builds pass an extra engine argument. The group is static, so other code reaches
        // it through MainProcessLauncher.
        if (DebugUtils.isDebug()) {
            final String[] engineArgs = new String[] { "--disable-service-auth-codes" };
            flutterEngineGroup = new FlutterEngineGroup(getApplicationContext(), engineArgs);
        } else {
            flutterEngineGroup = new FlutterEngineGroup(getApplicationContext());
        }

        preWarmFlutterEngine();

        // Schedules further prewarming on the group just assigned, so it must come after the
        // assignment above.
        FlutterRouterManager.schedulePreWarm(getApplicationContext(), flutterEngineGroup);

        PushCollectionConfig.INSTANCE.disableDataCollection(getApplicationContext());
        VerifySdkConfig.INSTANCE.configureVerifyCollection(getApplicationContext());

        // 监听 MainActivity 的生命周期
        getAMApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Each creation of MainActivity, recreation included, marks today as refreshed via
                // saveLastRefreshDay.
                if (activity instanceof MainActivity) {
                    saveLastRefreshDay();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // 前台或登录后读取剪贴板中的任务分享口令
        getAMApplication().registerActivityLifecycleCallbacks(new app.taskshare.TaskShareLifecycleObserver());

        // 监听 App 前后台
        AppLifecycleMonitor.register(getAMApplication(),
                new AppLifecycleMonitor.ForegroundListener() {
                    @Override
                    public void onForeground() {
                        // A foreground less than 5000 ms after the last background sets launch
                        // source 13; otherwise the source stays as onBackground left it. The start
                        // event is sent in both cases.
                        if (System.currentTimeMillis() - backgroundTimeMillis < 5000) {
                            AppConfig.launchSource = 13;//热启
                        }
                        Analytics.getInstance().sendAppStart("热启");
                        // 清除角标
                        MobPushManager.clearBadgeCount();

                        if (hourlyTaskTimeMillis > 0) {
                            // One hour is 3,600,000 ms. The window restarts only when a refresh is
                            // actually requested.
                            if ((System.currentTimeMillis() - hourlyTaskTimeMillis) > (60 * 60 * 1000)) {
                                hourlyTaskTimeMillis = System.currentTimeMillis();
                                // 刷新客户端配置
                                LoginUtils.fetchClientConfig(getApplicationContext());
                            }
                        }

                        // Runs before the two-hour check. A daily refresh resets
                        // tokenRefreshTimeMillis, so the two checks do not both re-login on the
                        // same foreground.
                        refreshTokenIfNewDay();

                        // token刷新，2小时执行一次
                        if (tokenRefreshTimeMillis > 0) {
                            // Two hours is 7,200,000 ms, which still fits in an int.
                            if ((System.currentTimeMillis() - tokenRefreshTimeMillis) > (2 * 60 * 60 * 1000)) {
                                tokenRefreshTimeMillis = System.currentTimeMillis();
                                LoginUtils.reLogin(null);
                                Analytics.getInstance().sendPerf("token_refresh_foreground", "token_refresh_foreground");
                            }
                        }

                        Logger.info(logTag,  "App - 处于前台");
                        AppConfig.getInstance().inBackground = false;
                        // A notification fetch deferred while in the background runs once on
                        // return, and the flag is cleared after the fetch call.
                        if (AppConfig.getInstance().pendingNotifyFetch) {
                            MqttNotifyHelper.fetchNotifyData();
                            AppConfig.getInstance().pendingNotifyFetch = false;
                        }
                    }

                    @Override
                    public void onBackground() {
                        Logger.info(logTag,  "App - 处于后台");
                        // Launch source 1 stays unless the next foreground comes within 5000 ms.
                        AppConfig.launchSource = 1;
                        AppConfig.getInstance().inBackground = true;
                        backgroundTimeMillis = System.currentTimeMillis();
                    }
                });

        // Example: attach at 1000 ms and this point at 1850 ms sends ctnm "850" with md launch and
        // ct launch_time.
        if (appStartTimeMillis > 0) {
            final long appOpenTimeMillis = System.currentTimeMillis() - appStartTimeMillis;
            Logger.info(logTag,  "MainActivity首页打开时间: " + appOpenTimeMillis);
            Map<String, String> cMap = new HashMap<>();
            cMap.put("md", "launch");
            cMap.put("ct", "launch_time");
            cMap.put("ctnm", "" + appOpenTimeMillis);
            Analytics.getInstance().sendCustomWithParams("pf", cMap);

            ThemeUtils.recordEvent(getApplicationContext(), "start");
        }

        // mqtt消息监听相关
        initMqtt();
    }
}
