/*
 * Application lifecycle hook that keeps the application and its context from beforeOnCreate. In
 * onCreate it sets up the global AppContext, wraps the existing default uncaught-exception handler
 * and initialises guide preferences. It then sets a per-process WebView data directory suffix.
 * beforeOnCreate has to run before onCreate, because onCreate reads the fields it stores.
 */
package app.util3;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.torrator.qingyan.common.AMApplication;

public class AppInitializer implements ApplicationLifecycle {
    public AMApplication application;
    public Context appContext;
    
    @Override
    public void beforeOnCreate(AMApplication context) {
        this.application = context;
        this.appContext = context.getApplicationContext();
    }
    
    @Override
    public void attachBaseContext(Context base) {
        // 空实现
    }
    
    @Override
    public void onCreate() {
        // 初始化全局AppContext
        AppContext.getInstance().init(getAMApplication());
        //全局捕获异常
        Thread.setDefaultUncaughtExceptionHandler(new CrashFilterHandler(Thread.getDefaultUncaughtExceptionHandler()));

        // Reads appContext, so it gets null if beforeOnCreate was not called first.
        GuideConfigPrefs.init(getApplicationContext());
        initWebViewDataSuffix();
    }

    @Override
    public void afterOnCreate() {
        // 空实现
    }
    
    public AMApplication getAMApplication() {
        return this.application;
    }
    
    public Context getApplicationContext() {
        return this.appContext;
    }

    public static void initWebViewDataSuffix() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String currentProcessName = ProcessUtils.getProcessName();
            if (TextUtils.isEmpty(currentProcessName)) {
                return;
            }
            // From Android P, processes that use WebView must not share one data directory, so
            // each process gets its own suffix from its name. When the name is unavailable, no
            // suffix is set.
            WebView.setDataDirectorySuffix(currentProcessName);
        }
    }
}
