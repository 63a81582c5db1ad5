/*
 * Opens the About page with its title extra. It checks the version text, publishes a newer APK on
 * the shared server and taps the update row, then expects a dialog offering that version. Finally
 * it taps the licence row and expects a CWebviewActivity started at the server's licence URL. The
 * published release is withdrawn in a finally block, so later tests on the same server do not see
 * it.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.setting.CWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.util3.AppConfig;
import server.PayApi;
import server.StandInServer;

/** About (opened from the settings with its title): the app's version, a manual check that offers a newer release, the licence page. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void showsTheVersionAndTheCheckOffersTheNewerRelease() throws Exception {
        StandInServer server = StandInServer.shared();
        // The app's H5 URL is pointed at the test server. Both the update check and the licence
        // link use it.
        AppConfig.getInstance().setH5Url(server.baseUrl());
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class,
                new Intent().putExtra("title", "关于我们")).setup().get();
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());

        // Version "9.9.9" with code 999_999 is published above the app's own "1.0.0", so a check
        // should find it newer.
        Map<String, Object> release = PayApi.publishApk(server, "9.9.9", 999_999, "PK apk".getBytes());
        try {
            // No dialog may be showing before the click, so the one found below comes from the
            // check.
            assertNull(ShadowDialog.getLatestDialog());
            about.findViewById(R.id.ll_about_update).performClick();
            // This loop uses idle(), which runs the tasks posted to the main looper without moving
            // its clock. It polls every 10 ms for at most 10 s.
            for (long end = System.currentTimeMillis() + 10_000; ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // If no dialog appeared in time, offer is null and the next line throws.
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            assertEquals("版本 9.9.9", ((TextView) offer.findViewById(R.id.tv_confirm_description)).getText().toString());
        } finally {
            PayApi.withdrawApk(release);
        }

        about.findViewById(R.id.ll_license_info).performClick();
        Intent license = shadowOf(about).getNextStartedActivity();
        assertEquals(CWebviewActivity.class.getName(), license.getComponent().getClassName());
        // The URL handed to the web page is the H5 base URL with "licenseInformation" appended.
        assertEquals(server.baseUrl() + "licenseInformation", license.getStringExtra("url"));
    }
}
