/*
 * Checks AppConfig under Robolectric in two ways. First, values written through the shared
 * instance must be read back by a newly constructed AppConfig, as the app would see them after a
 * restart. Second, the last setter call for the login flag and the host wins, and a custom H5 URL
 * overrides the preset hosts.
 */
package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What AppConfig keeps across a restart, and that the app reads the values last set. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigTest {
    private Context context;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        context = app;
    }

    @Test
    public void sessionSurvivesARestart() {
        AppConfig config = AppConfig.getInstance();
        config.setAccessToken(context, "access-1");
        config.setRefreshToken(context, "refresh-1");
        config.setUserId("user-7");
        config.setLoggedIn(true);
        config.setPrivacyAgreed(context, true);
        config.setMemberStatus(2);
        // The test environment flag makes the base URL resolve to TEST_HOST, and the restarted
        // instance must come up with it too.
        config.setTestEnv(true);
        // saveSelection stores the model and the user-selected flag; its middle argument is not
        // asserted.
        config.saveSelection("model-a", "high", true);

        // This is a new instance, not getInstance(), so the values below must come from what was
        // stored rather than from the singleton object's fields.
        AppConfig restarted = new AppConfig();
        assertEquals("access-1", restarted.getAccessToken(context));
        assertEquals("refresh-1", restarted.getRefreshToken(context));
        assertEquals("user-7", restarted.getUserId());
        assertTrue(restarted.isLoggedIn());
        assertTrue(restarted.hasAgreedPrivacy(context));
        assertEquals(2, restarted.getMemberStatus());
        assertEquals(AppConfig.TEST_HOST, restarted.baseUrl);
        assertEquals("model-a", restarted.getSelectedModel());
        assertTrue(restarted.isUserSelected());
    }

    @Test
    public void appReadsTheLoginStateAndBaseUrlLastSet() {
        AppConfig config = AppConfig.getInstance();
        config.setLoggedIn(true);
        // getInstance() returns the same object, so it reports the second call's false.
        config.setLoggedIn(false);
        assertFalse(AppConfig.getInstance().isLoggedIn());

        // With no environment switch set yet, baseUrl is RELEASE_HOST.
        assertEquals(AppConfig.RELEASE_HOST, config.baseUrl);
        config.setPreEnv(true);
        assertEquals(AppConfig.PRE_HOST, AppConfig.getInstance().baseUrl);
        // A custom H5 URL replaces the pre-environment host and marks the base URL as custom.
        config.setH5Url("http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/", AppConfig.getInstance().baseUrl);
        assertTrue(config.isCustomBaseUrl());
        // A new instance reads the custom URL as well, and WebUrls builds page URLs by appending a
        // path to it, here glms.
        assertEquals("http://127.0.0.1:8080/", new AppConfig().getBaseUrl());
        assertEquals("http://127.0.0.1:8080/" + "glms", WebUrls.glmsUrl());
    }
}
