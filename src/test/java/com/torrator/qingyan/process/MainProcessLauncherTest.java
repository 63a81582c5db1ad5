/*
 * Checks that AMApplication picked MainProcessLauncher, and that running the launcher's start
 * steps creates the Flutter engine group and the cached home engine only once privacy consent is
 * stored. Both static holders are cleared first, so the assertions see only what startProcess
 * does. Then the steps run twice on fresh launchers, first without consent and then with it.
 */
package com.torrator.qingyan.process;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.torrator.qingyan.common.AMApplication;
import com.torrator.qingyan.flutter.HomeFlutterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util3.AppConfig;
import io.flutter.embedding.engine.FlutterEngineCache;

/** The main process's start: found by LauncherFactory, and its SDK steps run only once privacy consent is stored. */
@RunWith(RobolectricTestRunner.class)
public class MainProcessLauncherTest {

    /**
     * Calls the launcher's steps in application start order on a new instance: attachBaseContext,
     * beforeOnCreate, then onCreate.
     */
    private static void startProcess(AMApplication app) {
        MainProcessLauncher launcher = new MainProcessLauncher();
        launcher.attachBaseContext(app);
        launcher.beforeOnCreate(app);
        launcher.onCreate();
    }

    @Test
    public void theSdkStepsWaitForConsent() {
        AMApplication app = AMApplication.getInstance();
        assertTrue(app.launcher instanceof MainProcessLauncher);
        MainProcessLauncher.flutterEngineGroup = null;
        FlutterEngineCache.getInstance().put(HomeFlutterFragment.ENGINE_ID, null);

        startProcess(app);
        assertNull(MainProcessLauncher.flutterEngineGroup);
        assertNull(FlutterEngineCache.getInstance().get(HomeFlutterFragment.ENGINE_ID));

        AppConfig.getInstance().setPrivacyAgreed(app, true);
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "launcher-test");
        startProcess(app);
        assertNotNull(MainProcessLauncher.flutterEngineGroup);
        assertNotNull(FlutterEngineCache.getInstance().get(HomeFlutterFragment.ENGINE_ID));
    }
}
