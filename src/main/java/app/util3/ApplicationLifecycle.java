package app.util3;

import android.content.Context;

import com.torrator.qingyan.common.AMApplication;

/**
 * The start steps of a process, called by AMApplication in this order: attachBaseContext, then in
 * onCreate beforeOnCreate, onCreate and afterOnCreate. LauncherFactory picks the implementation
 * (MainProcessLauncher in the main process, AppInitializer elsewhere).
 */
public interface ApplicationLifecycle {
    void attachBaseContext(Context base);

    void beforeOnCreate(AMApplication application);

    void onCreate();

    void afterOnCreate();
}
