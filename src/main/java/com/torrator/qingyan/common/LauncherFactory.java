/*
 * Picks the ApplicationLifecycle for the current process. The main process gets
 * MainProcessLauncher, loaded by class name through reflection. Any other process, and any failure
 * while loading or constructing that class, gets a plain AppInitializer, so createLauncher never
 * returns null.
 */
package com.torrator.qingyan.common;

import android.content.Context;
import android.util.Log;

import app.util3.AppInitializer;
import app.util3.ApplicationLifecycle;
import app.util3.ProcessUtils;

import app.logging.Logger;

public class LauncherFactory {
    public static ApplicationLifecycle createLauncher(Context context) {
        ApplicationLifecycle launcher;
        if (ProcessUtils.isMainProcess(context)) {
            // 主进程
            launcher = createMainProcessLauncherByReflection();
            // Logged after createMainProcessLauncherByReflection returns, whether that gave
            // MainProcessLauncher or the fallback.
            Logger.log("LauncherFactory", "1");
        } else {
            // 非主进程
            Logger.log("LauncherFactory", "3" + ProcessUtils.getProcessName());
            launcher = new AppInitializer();
        }
        return launcher;
    }

    /**
     * 使用反射来创建 MainProcessLauncher 实例。
     *
     * @return MainProcessLauncher 的一个实例，如果反射失败，则返回基础 Launcher。
     */
    private static ApplicationLifecycle createMainProcessLauncherByReflection() {
        try {
            Class<?> launcherClass = Class.forName("com.torrator.qingyan.process.MainProcessLauncher");
            // Class.newInstance needs an accessible no-argument constructor; any exception the
            // constructor throws falls through to the catch-all Exception branch below.
            return (ApplicationLifecycle) launcherClass.newInstance();

        } catch (ClassNotFoundException e) {
            Log.e("LauncherFactory", "MainProcessLauncher class not found", e);
        } catch (InstantiationException e) {
            // 此类无法被实例化（例如：是一个抽象类）
            Log.e("LauncherFactory", "Failed to instantiate MainProcessLauncher", e);
        } catch (IllegalAccessException e) {
            // 无法访问构造函数
            Log.e("LauncherFactory", "Illegal access to MainProcessLauncher constructor", e);
        } catch (Exception e) {
            // 捕获任何其他异常
            Log.e("LauncherFactory", "Unexpected error creating MainProcessLauncher", e);
        }

        // 作为安全的后备方案，返回一个基础 Launcher
        // 这可以防止应用在发生反射错误时直接崩溃。
        Log.w("LauncherFactory", "Falling back to BaseLauncher due to reflection failure");
        // Reached only after one of the catch blocks has logged the cause.
        return new AppInitializer();
    }
}
