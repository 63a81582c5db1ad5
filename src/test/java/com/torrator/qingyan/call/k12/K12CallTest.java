/*
 * Runs the launch-to-RTC path for K12Activity. K12Activity.launch on a host activity records an
 * intent, and the test builds the call page from it. It waits for rtcEngine and checks that the
 * engine holds the room id the page got from the chat request. It then waits for the page to close
 * and return RESULT_OK with the room id under param_voice_call_room_id.
 */
package com.torrator.qingyan.call.k12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.torrator.qingyan.call.CallMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.StandInServer;

/**
 * The question call (K12Activity, started from the chat page): the room comes from
 * live-chat-api/chat and goes to the RTC wrapper; the Agora SDK cannot start here, so the call
 * stops at the SDK and the page closes with the room's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class K12CallTest {

    /**
     * Polls up to ten seconds, idling the main looper in 10 ms steps plus a real 10 ms sleep each
     * round. It does not fail on timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void questionCallGetsRoomAndHandsItToRtc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        chat.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        ActivityResultLauncher<Intent> launcher = chat.getActivityResultRegistry().register("k12",
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), r -> { });
        // Only the intent this call records is used afterwards. The other arguments are passed
        // straight through: a flag, a null, an agent id and a grade label.
        K12Activity.launch(chat, CallMode.Audio.name(), false, null, "agent-k12", "三年级", launcher);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(K12Activity.class.getName(), intent.getComponent().getClassName());

        K12Activity call = Robolectric.buildActivity(K12Activity.class, intent).setup().get();
        // rtcEngine is set asynchronously, so it is polled instead of being read right after
        // setup.
        await(() -> call.rtcEngine != null);
        String room = call.getRoomId();
        assertTrue(room.startsWith("room-"));
        assertEquals(room, call.rtcEngine.getRoomId());
        // The request log shows the room came from the chat endpoint.
        assertTrue(server.requests().contains("POST chatglm/live-chat-api/chat"));

        await(call::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
        // This page returns the room under its own extra key, not MainActivity.INTENT_ROOM_ID.
        assertEquals(room, shadowOf(call).getResultIntent().getStringExtra("param_voice_call_room_id"));
    }
}
