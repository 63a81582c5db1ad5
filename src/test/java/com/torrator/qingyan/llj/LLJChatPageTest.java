/*
 * Robolectric tests of the LLJ chat page opened from the tool center. Setup logs in a fixed phone,
 * grants RECORD_AUDIO, gives the network internet, fetches the client config until its LLJ
 * settings are present, and assigns a new Flutter engine group. The first test waits for the LLJ
 * fragment and its input view, types and sends a question, checks that the decoded JavaScript
 * carries it under "value", and then feeds digital-human info until the page's room id matches.
 * The second swaps the server's assistant/info handler for one returning null, restoring it in
 * finally, and checks that the page still opens rather than finishing.
 */
package com.torrator.qingyan.llj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import com.torrator.qingyan.R;
import com.torrator.qingyan.process.MainProcessLauncher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import io.flutter.embedding.engine.FlutterEngineGroup;
import loginutils.LoginUtils;
import server.StandInServer;

/**
 * The LLJ digital human's chat page (LLJChatPagerActivity -> LLJChatGLMQuadeRioFragment): a typed
 * question goes to the chat's web page ("lljInput"), which streams the answer itself; the page's
 * digital-human info (the room of the answer's stream) joins the RTC room.
 */
@RunWith(RobolectricTestRunner.class)
public class LLJChatPageTest {

    /**
     * Polls for up to 10 s of real time in 10 ms looper and sleep steps, returning without failing
     * on timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    Application app;
    StandInServer server;

    @Before
    public void logInOnlineWithTheClientConfig() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        Map<String, Object> tokens = server.accounts.loginVerified("13900001616");
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setLoggedIn(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);

        // the client config the app fetches while in use (LoginUtils.fetchClientConfig): the LLJ page's settings
        LoginUtils.fetchClientConfig(app);
        // The config is fetched asynchronously, so setup waits until getLljConfig is non-empty or
        // 10 s pass.
        await(() -> !AppConfig.getInstance().getLljConfig().isEmpty());
        // the app's start made the Flutter engines (MainProcessLauncher)
        MainProcessLauncher.flutterEngineGroup = new FlutterEngineGroup(app);
    }

    @Test
    public void questionGoesToThePageAndItsAnswerJoinsTheRoom() throws Exception {
        // as the tool center opens it (HomePagerActivity.openLLJChat)
        Intent intent = new Intent(app, LLJChatPagerActivity.class).putExtra("bot_key", "from_tool_center_to_bot");
        LLJChatPagerActivity page = Robolectric.buildActivity(LLJChatPagerActivity.class, intent).setup().get();
        // The fragment is created asynchronously; the wait holds until it is the LLJ chat
        // fragment.
        await(() -> page.fragment.homeFragment instanceof LLJChatGLMQuadeRioFragment);
        assertTrue(server.requests().contains("GET backend-api/assistant/info"));
        // The background request may come later than assistant/info, so it is awaited first, and
        // the assertion then fails plainly if it never came.
        await(() -> server.requests().contains("GET llj-api/v1/reference/background"));
        assertTrue(server.requests().contains("GET llj-api/v1/reference/background"));
        LLJChatGLMQuadeRioFragment chat = (LLJChatGLMQuadeRioFragment) page.fragment.homeFragment;
        // The input view is created after the fragment, so the wait continues until it exists.
        await(() -> chat.inputView != null);

        chat.inputView.setInputMode(0);
        ((EditText) chat.inputView.findViewById(R.id.etInput)).setText("今天讲个笑话");
        chat.inputView.findViewById(R.id.ivSend).performClick();
        // String.valueOf turns a null script into "null", so contains can run before anything is
        // evaluated.
        await(() -> String.valueOf(shadowOf(chat.webView.getWebView()).getLastEvaluatedJavascript()).contains("lljInput"));
        // The evaluated script is URL-encoded; decoding it as UTF-8 exposes the JSON "value" field
        // holding the typed text.
        String js = URLDecoder.decode(shadowOf(chat.webView.getWebView()).getLastEvaluatedJavascript(), "UTF-8");
        assertTrue(js, js.contains("\"value\":\"今天讲个笑话\""));

        // the page's answer stream names the digital human's room (bridge action updateDigitalHumanInfo)
        AppConfig.getInstance().setVoiceOn(true);
        // The info is passed as a JSON string with room_id, user_id and token, and the page's room
        // id should become room_id.
        chat.updateDigitalHumanInfo(new JSONObject().put("room_id", "llj-room-16").put("user_id", "20016")
                .put("token", "rtc-llj-room-16").toString());
        await(() -> "llj-room-16".equals(page.getRoomId()));
        assertEquals("llj-room-16", page.getRoomId());
    }

    @Test
    public void anAssistantInfoWithoutResultStillOpensTheIntentsBot() throws Exception {
        // The current handler is kept so that finally restores it and later tests on the shared
        // server get the normal assistant info.
        StandInServer.Handler kept = server.handler("GET", "backend-api/assistant/info");
        // The replacement handler returns null for every call.
        server.get("backend-api/assistant/info", call -> null); // a success envelope without a result
        try {
            Intent intent = new Intent(app, LLJChatPagerActivity.class).putExtra("bot_key", "from_tool_center_to_bot")
                    .putExtra("bot_data", "{\"assistant_id\":\"67cabed6fce0ae01cd721733\"}");
            LLJChatPagerActivity page = Robolectric.buildActivity(LLJChatPagerActivity.class, intent).setup().get();
            // The wait ends on either outcome, so a page that finishes does not hold the test for
            // the full 10 s.
            await(() -> page.isFinishing() || page.fragment.homeFragment instanceof LLJChatGLMQuadeRioFragment);
            assertFalse(page.isFinishing());
            assertTrue(page.fragment.homeFragment instanceof LLJChatGLMQuadeRioFragment);
        } finally {
            server.get("backend-api/assistant/info", kept);
        }
    }
}
