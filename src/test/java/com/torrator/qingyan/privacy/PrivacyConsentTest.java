/*
 * Checks the first-run consent flow in a fresh Robolectric app where no consent is stored yet,
 * using the dialog fragment tagged "privacy" on PrivacyActivity. The agree test follows the
 * ProcessPhoenix restart intent back into MainActivity and checks that it now opens
 * HomePagerActivity. The exit test swaps in a SecurityManager that turns System.exit into an
 * exception, so the exit can be seen without ending the test JVM.
 */
package com.torrator.qingyan.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.ArrayList;

import app.util3.AppConfig;

/** First run: MainActivity shows the consent; agree stores it and restarts the app, exit leaves it. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    private static DialogFragment consentOf(PrivacyActivity activity) {
        // Returns null if the dialog is not showing, so the requireView calls below would throw.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("privacy");
    }

    @Test
    public void agreeStoresConsentAndRestartsIntoTheHome() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), consent.getComponent().getClassName());

        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, consent).setup().get();
        consentOf(activity).requireView().findViewById(R.id.btn_enter).performClick();

        assertTrue(AppConfig.getInstance().hasAgreedPrivacy(app));
        Intent phoenix = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", phoenix.getComponent().getClassName());
        // ProcessPhoenix carries the intents to restart with under this extra; its first entry
        // must be the launcher.
        ArrayList<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(MainActivity.class.getName(), restart.get(0).getComponent().getClassName());

        // the restarted launcher now opens the home
        Robolectric.buildActivity(MainActivity.class, restart.get(0)).setup();
        assertEquals(HomePagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitStoresNoConsentAndEndsTheProcess() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so other checks still pass, including restoring the
        // old manager below; only checkExit throws, with the exit status in its message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            consentOf(activity).requireView().findViewById(R.id.btn_exit).performClick();
            fail("the app did not exit");
        } catch (SecurityException e) {
            // The message shows the process was ended with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally, so later tests run with the original manager even if the click
            // does not exit.
            System.setSecurityManager(before);
        }
        assertFalse(AppConfig.getInstance().hasAgreedPrivacy(activity));
    }
}
