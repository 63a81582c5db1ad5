/*
 * Sets up crash monitoring and performance monitoring through the ApmInsight and MonitorCrash
 * libraries in two phases. setup() sets a fixed group of feature switches and picks the release or
 * debug aid/token pair. It then, once per process, builds the crash monitor without starting it
 * and initializes ApmInsight. startApmInsight() is the second phase: it starts that crash monitor
 * and starts ApmInsight with a monitor configuration that uses the same aid and token. So setup()
 * must run first, or monitorCrash stays null and appId keeps the release value. Static flags make
 * both phases no-ops on repeat calls.
 */
package app.agent;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import app.util.ChannelUtils;

import com.apm.insight.ExitType;
import com.apm.insight.MonitorCrash;
import com.apm.insight.log.VLog;
import com.bytedance.apm.insight.ApmInsight;
import com.bytedance.apm.insight.ApmInsightInitConfig;
import com.bytedance.apm.insight.IActivityLeakListener;
import com.bytedance.apm.insight.IDynamicParams;

import app.feature.FeatureSwitches;
import app.logging.Logger;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.DebugUtils;

/**
 * 字节 apm 初始化
 */
public class ApmInitializer {
    /**
     * Holds the single instance; Java initializes this class, and so creates the instance, only on
     * the first getInstance() call.
     */
    public abstract static class InstanceHolder {
        public static final ApmInitializer instance = new ApmInitializer();

        public static ApmInitializer get() {
            return instance;
        }
    }

    public static ApmInitializer getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Two credential pairs; the release pair is the default for appId/appToken, and
     * selectCredentials switches to the debug pair in debug builds.
     */
    public static String releaseAid = "YOUR_RELEASE_AID";
    public static String releaseToken = "YOUR_RELEASE_TOKEN";

    public static String debugAid = "YOUR_DEBUG_AID";
    public static String debugToken = "YOUR_DEBUG_TOKEN";

    /**
     * Read by both initCrashMonitor and startApmInsight; only selectCredentials changes them, so
     * both phases see the same pair.
     */
    public String appId = releaseAid;
    public String appToken = releaseToken;

    public ApmInitializer() {
    }

    /**
     * Shared static state: initCrashMonitor creates monitorCrash and startApmInsight starts it;
     * each flag is set once its phase has begun.
     */
    public static MonitorCrash monitorCrash;
    public static boolean crashInitialized = false;
    public static boolean apmInitialized = false;

    public final void applyFeatureFlags() {
        FeatureSwitches.setLaunchSwitch(false);
        FeatureSwitches.setReportSwitch(false);
        FeatureSwitches.setTraceSwitch(true);
        FeatureSwitches.setMonitorSwitch(true);
        FeatureSwitches.setUploadSwitch(true);
        FeatureSwitches.setSampleSwitch(false);
    }

    /**
     * Resets to the release pair first, so any call ends with the pair that matches the current
     * DebugUtils.isDebug() result, whatever was chosen before.
     */
    public final void selectCredentials() {
        appId = releaseAid;
        appToken = releaseToken;
        if (DebugUtils.isDebug()) {
            appId = debugAid;
            appToken = debugToken;
        }
    }

    public final void initApmInsight() {
        Application application = AppContext.getInstance().getApplication();
        ApmInsight.getInstance().init(application);
        VLog.init(application, 20);
    }

    public final void initCrashMonitor() {
        MonitorCrash.Config config = MonitorCrash.Config.app(appId)
                .token(appToken)
                .dynamicParams(new MonitorCrash.Config.IDynamicParams() {
                    @Override
                    public String getDid() {
                        String userId = AppConfig.getInstance().getUuid(AppContext.getInstance().getContext());
                        // Falls back to the Analytics device id when the stored uuid is null or
                        // empty.
                        if (TextUtils.isEmpty(userId)) {
                            userId = Analytics.getInstance().getDeviceId();
                        }
                        return userId;
                    }

                    @Override
                    public String getUserId() {
                        return AppConfig.getInstance().getUserId();
                    }
                })
                .exitType(ExitType.EXCEPTION)
                .enableApmPlusLog(true)
                .crashProtect(true)
                .autoStart(false)
                .debugMode(DebugUtils.isDebug())
                .build();
        monitorCrash = MonitorCrash.init(AppContext.getInstance().getApplication(), config);
    }

    public final void initOnce() {
        // The flag is set before initialization, so if initCrashMonitor throws, later calls do not
        // try again.
        if (crashInitialized) return;
        crashInitialized = true;
        initCrashMonitor();
        initApmInsight();
    }

    public void setup() {
        applyFeatureFlags();
        selectCredentials();
        initOnce();
    }

    public void startApmInsight() {
        // Same once-only guard as initOnce, through its own flag.
        if (apmInitialized) return;
        apmInitialized = true;

            // Null when setup() has not run, in which case only ApmInsight is started.
            if (monitorCrash != null) {
                monitorCrash.start();
            }

        ApmInsightInitConfig.Builder config = ApmInsightInitConfig.builder();
        config.aid(appId);
        config.token(appToken);
        config.blockDetect(true);
        config.seriousBlockDetect(true);
        config.fpsMonitor(true);
        config.enableHybridMonitor(true);
        config.memoryMonitor(true);
        config.batteryMonitor(false);

        config.debugMode(DebugUtils.isDebug());
        // Channel comes from ChannelUtils for the application context.
        config.channel(ChannelUtils.getChannel(AppContext.getInstance().getContext()));
        config.enableLogRecovery(true);
        config.cpuMonitor(true);
        config.diskMonitor(true);
        config.trafficMonitor(false);
        config.operateMonitor(true);
        config.startMonitor(true);
        config.pageMonitor(false);
        config.netMonitor(false);
        config.enableAPMPlusLocalLog(true);
        config.detectActivityLeak(new IActivityLeakListener() {

            @Override
            public void onActivityLeaked(Activity activity) {
                // Only logs the leaked activity's class name; nothing else is done with the
                // activity.
                Logger.debug("Activity Leak", activity.getLocalClassName());
            }
        });
        config.setDynamicParams(new IDynamicParams() {
            @Override
            public String getAbSdkVersion() {
                // AB SDK version, ssid and unique id are always null; only device id and user id
                // carry values.
                return null;
            }

            @Override
            public String getDid() {
                // Same lookup as the crash monitor's getDid, so both monitors report the same
                // device id.
                String userId = AppConfig.getInstance().getUuid(AppContext.getInstance().getContext());
                if (TextUtils.isEmpty(userId)) {
                    userId = Analytics.getInstance().getDeviceId();
                }
                return userId;
            }

            @Override
            public String getSsid() {
                return null;
            }

            @Override
            public String getUserId() {
                return AppConfig.getInstance().getUserId();
            }

            @Override
            public String getUserUniqueID() {
                return null;
            }
        });

        ApmInsight.getInstance().start(config.build());
    }
}
