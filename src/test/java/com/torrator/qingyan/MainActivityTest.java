/*
 * Launches MainActivity with consent stored and checks that it forwards to HomePagerActivity in
 * both cases tested. The caller's extras are copied only when the intent carries the token
 * IntentTrustGuard attaches.
 */
package com.torrator.qingyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torrator.qingyan.homepager.HomePagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util3.AppConfig;
import app.util3.IntentTrustGuard;

/** With consent stored, the launcher opens the home and hands on only the extras of the app's own launches. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void consent() {
        app = RuntimeEnvironment.getApplication();
        // Consent must be stored first, or the launch would end on the consent screen instead of
        // the home.
        AppConfig.getInstance().setPrivacyAgreed(app, true);
    }

    private Intent launch(Intent intent) {
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomePagerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void theAppsOwnLaunchHandsItsExtrasToTheHome() {
        Intent own = new Intent().putExtra("flag_homepage_tab", "2");
        // The token IntentTrustGuard attaches is what marks this intent as the app's own launch.
        IntentTrustGuard.attachLaunchToken(own);
        assertEquals("2", launch(own).getStringExtra("flag_homepage_tab"));
    }

    @Test
    public void anOutsideLaunchOpensTheBareHome() {
        // A hand-made value under the token's key is not accepted, so the home starts with no
        // extras at all, not even the tab.
        Intent outside = new Intent().putExtra("flag_homepage_tab", "2").putExtra("qingyan_own_launch_token", "guessed");
        assertNull(launch(outside).getExtras());
    }
}
