/*
 * Custom Application that hands its startup work to a per-process ApplicationLifecycle object and
 * keeps a static stack of activities. attachBaseContext obtains the launcher from LauncherFactory,
 * and onCreate then calls it in a fixed order: beforeOnCreate, onCreate, afterOnCreate. Each phase
 * is wrapped in a pair of AppAgent.onTrace calls, true on entry and false on exit. The newest
 * activity is the top of the stack, which getTopActivity reads and finishAllAndExit drains.
 */
package com.torrator.qingyan.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.bytedance.apm.agent.v2.InstructOperationSwitch;
import com.bytedance.apm.agent.v2.instrumentation.AppAgent;

import java.util.Stack;

import app.util3.ApplicationLifecycle;

public class AMApplication extends Application {

    /**
     * Assigned only in onCreate, so getInstance returns null before that point.
     */
    public static AMApplication instance;

    public final String tag = "AMApplication ";

    /**
     * Stays null until the first pushActivity, and getTopActivity and finishAllAndExit both allow
     * for that.
     */
    public static Stack<Activity> activityStack = null;

    public ApplicationLifecycle launcher;

    public AMApplication() {
        // The switch is set before the first trace call so that the agent sees it from
        // construction onward.
        InstructOperationSwitch.sPageLoadSwitch = true;
        AppAgent.onTrace("<init>", true);
        AppAgent.onTrace("<init>", false);
    }

    public static AMApplication getInstance() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
        activityStack.add(activity);
    }

    // 在onCreate之前执行
    @Override
    public void attachBaseContext(Context base) {
        AppAgent.onTrace("attachBaseContext", true);
        // 创建对应的 Launcher
        launcher = LauncherFactory.createLauncher(base);
        super.attachBaseContext(base);
        // The launcher's own hook runs only after super.attachBaseContext, once this Application
        // has its base context.
        launcher.attachBaseContext(base);
        AppAgent.onTrace("attachBaseContext", false);
    }

    public Activity getTopActivity() {
        // Returns null both before any push and after every activity has been removed.
        if (activityStack == null || activityStack.isEmpty()) {
            return null;
        }
        return activityStack.lastElement();
    }

    public void finishAllAndExit() {
        if (activityStack != null) {
            // Pops from the top, so the most recently pushed activity is finished first; each pass
            // removes one entry, so the loop ends even if the same activity was pushed twice.
            while (activityStack.size() > 0) {
                Activity activity = activityStack.lastElement();
                activityStack.remove(activity);
                activity.finish();
            }
        }
        // Runs even when no activity was ever pushed.
        System.exit(0);
    }

    public void removeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    @Override
    public void onCreate() {
        AppAgent.onTrace("onCreate", true);
        // beforeOnCreate gets this Application before super.onCreate runs.
        launcher.beforeOnCreate(this);
        super.onCreate();
        // Set before launcher.onCreate, so launcher code in that call and after can use
        // getInstance.
        instance = this;
        launcher.onCreate();
        launcher.afterOnCreate();
        AppAgent.onTrace("onCreate", false);
    }
}
