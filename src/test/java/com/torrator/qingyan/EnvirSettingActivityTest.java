/*
 * Works EnvirSettingActivity as a user would: chooses the test option, types the server URL into
 * the H5 field and saves it. It then checks AppConfig's base URL and that a restart activity was
 * launched. A real request through AMServer must then reach the server at that URL; the test polls
 * for up to 10 seconds, idling the main looper so the callback can run.
 */
package com.torrator.qingyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util3.AppConfig;
import server.StandInServer;

/** The environment screen: a custom H5 URL saved there is the base URL of the app's next request. */
@RunWith(RobolectricTestRunner.class)
public class EnvirSettingActivityTest {

    @Test
    public void aSavedCustomUrlIsWhereTheNextRequestGoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.shared();
        EnvirSettingActivity env = Robolectric.buildActivity(EnvirSettingActivity.class).setup().get();
        // The test option is chosen first; the custom URL saved next takes its place.
        env.findViewById(R.id.btn_test).performClick();
        ((EditText) env.findViewById(R.id.et_h5)).setText(server.baseUrl());
        env.findViewById(R.id.btn_h5_changge).performClick();

        assertEquals(server.baseUrl(), AppConfig.getInstance().baseUrl);
        // Saving launches ProcessPhoenix's activity, which restarts the process; here only its
        // start intent is observed.
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        final LoginData[] status = new LoginData[1];
        AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
            @Override
            public void success(LoginData data) {
                status[0] = data;
            }

            // A failure leaves status null, so the loop waits out its timeout and reading
            // has_chance then throws.
            @Override
            public void failed(int code, String message) {
            }
        });
        for (long end = System.currentTimeMillis() + 10_000; status[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(status[0].has_chance);
        // The request log shows the call went to the guest chat status path at the saved URL.
        assertTrue(server.requests().contains("GET mainchat-api/guest/chat_status"));
    }
}
