/*
 * Checks the festival pop-up's "go" button. startFestivalActivity, called from a plain host
 * activity, yields an intent for FestivalActivity, which is then built and clicked. The click must
 * start FullScreenWebViewContainerActivity on the base URL's FestivitiesSchedule page, send the
 * finish-call local broadcast exactly once, and finish the pop-up. A receiver is registered before
 * anything starts, and it records each broadcast action.
 */
package com.torrator.qingyan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.dialog.FestivalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.util3.AppConfig;
import app.util3.AppContext;

/** The festival pop-up (core/widget/dialog/FestivalActivity): "go" opens the festival page full screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FestivalActivityTest {

    @Test
    public void goOpensFestivalPageAndEndsVoiceCall() {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        AppConfig.getInstance().setH5Url("http://127.0.0.1:9/");
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.torrator.qingyan.call.ACTION_FINISH_4O"));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // "4o" is passed as it stands; the test expects the ACTION_FINISH_4O broadcast after "go".
        FestivalActivity.startFestivalActivity(host, "4o");
        Intent popUp = shadowOf(host).getNextStartedActivity();
        assertEquals(FestivalActivity.class.getName(), popUp.getComponent().getClassName());

        FestivalActivity festival = Robolectric.buildActivity(FestivalActivity.class, popUp).setup().get();
        festival.findViewById(R.id.tv_goto).performClick();
        // Idling the main looper delivers posted work and broadcasts before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent page = shadowOf(festival).getNextStartedActivity();
        assertEquals("com.torrator.qingyan.FullScreenWebViewContainerActivity", page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/FestivitiesSchedule?lang=zh", page.getStringExtra("url"));
        // Comparing with List.of proves the broadcast was sent exactly once.
        assertEquals(List.of("com.torrator.qingyan.call.ACTION_FINISH_4O"), broadcasts);
        assertTrue(festival.isFinishing());
    }
}
