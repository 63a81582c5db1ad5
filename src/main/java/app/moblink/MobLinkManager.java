package app.moblink;

import android.app.Application;

import app.logging.Logger;

/**
 * MobLink scenes for the home. MainProcessLauncher turns it on after privacy consent (init) and
 * off without it (release). A scene restored from the MobLink server is handed over by
 * RouterActivity (dispatchFromServer) and taken once by the home when it resumes (getPendingData).
 */
public final class MobLinkManager {
    private static final String TAG = "MobLinkManager";

    private static boolean enabled;
    private static MobLinkData pendingData;

    private MobLinkManager() {
    }

    public static synchronized void init(Application application) {
        enabled = true;
        Logger.info(TAG, "init");
    }

    /** Without consent no scene is kept: a pending one is dropped. */
    public static synchronized void release(Application application) {
        enabled = false;
        pendingData = null;
        Logger.info(TAG, "release");
    }

    public static synchronized void dispatchFromServer(MobLinkData data) {
        if (!enabled) {
            Logger.info(TAG, "scene dropped: MobLink not initialised");
            return;
        }
        pendingData = data;
    }

    /** The pending scene, or null; taking it clears it, so each scene is handled once. */
    public static synchronized MobLinkData getPendingData() {
        MobLinkData data = pendingData;
        pendingData = null;
        return data;
    }
}
