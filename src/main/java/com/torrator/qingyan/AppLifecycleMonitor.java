/*
 * Tracks whether the app is in the foreground by counting started activities across the whole
 * Application, and reports each switch to a ForegroundListener and through the shared static
 * currentState. register installs one callback object whose counters live in its own fields, so
 * each call adds another independent set of counters and listener calls. Each foreground stretch
 * is timed from the first start to the last stop and sent as a perf event labelled cold or warm.
 * The adapter base stores the resumed activity in AppConfig, which the override keeps by calling
 * super.
 */
package com.torrator.qingyan;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bytedance.apm.agent.v2.instrumentation.ActivityAgent;

import java.util.HashMap;

import app.util3.AppConfig;
import app.util3.Analytics;

import app.view.StatusBarUtils;

public abstract class AppLifecycleMonitor {
    /**
     * Set to 0 when the first activity starts and to 1 when the last one stops; no other value is
     * written in this class.
     */
    public static int currentState;

    public static void setCurrentState(int state) {
        currentState = state;
    }

    public static void register(Application application, AppLifecycleMonitor.ForegroundListener foregroundListener) {
        application.registerActivityLifecycleCallbacks(new AppLifecycleMonitor.ActivityLifecycleAdapter() {
            // Counts started activities not yet stopped: a move from 0 to 1 means foreground and a
            // move from 1 to 0 means background, so A starting, B starting, then A stopping leaves
            // 1 and reports nothing.
            public int mStartedCount = 0;
            // Counts activities created but not yet destroyed; a create seen while it is 0 marks
            // the next timed stretch as a cold start again.
            public int mCreatedCount = 0;
            public boolean isColdStart = true;
            // Stays 0 until the first foreground entry, so a stop before any timed start sends no
            // perf event.
            public long startTimeMillis = 0;

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (this.mCreatedCount++ == 0) {
                    isColdStart = true;
                }
                ActivityAgent.onTrace(activity.getLocalClassName(), "onCreate", true);
                super.onActivityCreated(activity, savedInstanceState);

                String activityName = activity.getClass().getSimpleName();
                // The three login screens matched by simple class name get light status bar
                // content; other activities keep the window's default.
                if ("GenLoginAuthActivity".equals(activityName) ||
                        "CtLoginActivity".equals(activityName) ||
                        "LoginAuthActivity".equals(activityName)) {
                    Window window = activity.getWindow();
                    View decorView = activity.getWindow().getDecorView();
                    StatusBarUtils.with(window, decorView).setLightStatusBars(true);
                }
                ActivityAgent.onTrace(activity.getLocalClassName(), "onCreate", false);
            }

            public void onActivityDestroyed(Activity activity) {
                --this.mCreatedCount;
                super.onActivityDestroyed(activity);
            }

            public void onActivityResumed(Activity activity) {
                ActivityAgent.onTrace(activity.getLocalClassName(), "onResume", true);
                super.onActivityResumed(activity);
                ActivityAgent.onTrace(activity.getLocalClassName(), "onResume", false);
                // A trace segment for onWindowFocusChanged is opened right after the onResume
                // segment closes; this callback does not close it.
                ActivityAgent.onTrace(activity.getLocalClassName(), "onWindowFocusChanged", true);
            }

            public void onActivityStarted(Activity activity) {
                ActivityAgent.onTrace(activity.getLocalClassName(), "onStart", true);
                if (this.mStartedCount++ == 0) {
                    startTimeMillis = System.currentTimeMillis();
                    setCurrentState(0);
                    foregroundListener.onForeground();
                }
                ActivityAgent.onTrace(activity.getLocalClassName(), "onStart", false);
            }

            public void onActivityStopped(Activity activity) {
                --this.mStartedCount;
                if (this.mStartedCount == 0) {
                    setCurrentState(1);
                    foregroundListener.onBackground();
                    // Example: foreground at 10,000 ms and background at 16,500 ms send ctnm
                    // "6500", with the cold label on the first stretch.
                    if (startTimeMillis != 0) {
                        long endTimeMillis = System.currentTimeMillis();
                        long costTimeMillis = endTimeMillis - startTimeMillis;
                        String costTime = costTimeMillis + "";
                        String type = isColdStart ? "冷启" : "热启";

                        HashMap<String, String> params = new HashMap<>();
                        params.put("ct", "app_end");
                        params.put("ctnm", costTime);
                        params.put("extra", type);
                        Analytics.getInstance().sendPerfWithParams("home", params);
                        // Later stretches are labelled warm until every activity has been
                        // destroyed and a new one is created.
                        isColdStart = false;
                    }
                }
            }
        });
    }


    /**
     * Leaves onActivityStarted and onActivityStopped unimplemented, which is why it is abstract; a
     * subclass must supply both.
     */
    public abstract static class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        public ActivityLifecycleAdapter() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resume overwrites the single app-wide current activity reference held by
            // AppConfig.
            AppConfig.getInstance().currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }
}
