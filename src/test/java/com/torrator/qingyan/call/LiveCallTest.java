/*
 * Follows an audio call from its launcher to the RTC hand-off. startCallActivity on a host
 * activity records an intent for call.MainActivity, and the test builds the call page from that
 * intent. It waits for rtcEngine, then checks the room id from the chat request, that the engine
 * got the same id, and that the engine's user is liveChatData's user. It then waits for the page
 * to close by itself and return RESULT_OK with that room id.
 */
package com.torrator.qingyan.call;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.StandInServer;

/**
 * The live AI call (call/MainActivity): the room comes from live-chat-api/chat and goes to the RTC
 * wrapper (rtc.RtcRoom over the Agora SDK). The SDK's native code cannot load here, so the call
 * stops at the SDK: the wrapper reports an engine error and the page closes with the room's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveCallTest {

    /**
     * Polls for up to ten seconds. Each round runs the main looper for 10 ms and sleeps 10 ms of
     * real time, so work from other threads can post back. On timeout it returns silently and
     * leaves the following asserts to fail.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void callGetsRoomAndHandsItToRtc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // Both permissions are granted up front so no permission request stops the call page.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        // startCallActivity needs an ActivityResultLauncher, so a plain host registers one. Its
        // callback is empty because the result is read from the call page's shadow.
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityResultLauncher<Intent> launcher = home.getActivityResultRegistry().register("call",
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), r -> { });
        MainActivity.startCallActivity(home, CallMode.Audio.name(), "scene-7", false, launcher);
        // Robolectric only records the launch; this recorded intent is what builds the call page.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity call = controller.get();
        // rtcEngine is filled in asynchronously, so it is polled rather than read straight after
        // setup.
        await(() -> call.rtcEngine != null);

        String room = call.getRoomId();
        assertTrue(room.startsWith("room-"));
        assertEquals(room, call.rtcEngine.getRoomId());
        assertEquals(call.liveChatData.getUser_id(), call.rtcEngine.getCurrentUserId());
        // requests() lists method and path, so this shows the room came from that endpoint.
        assertTrue(server.requests().contains("POST chatglm/live-chat-api/chat"));

        // The page closes on its own once the engine reports its error.
        await(call::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
        assertEquals(room, shadowOf(call).getResultIntent().getStringExtra(MainActivity.INTENT_ROOM_ID));
    }
}
