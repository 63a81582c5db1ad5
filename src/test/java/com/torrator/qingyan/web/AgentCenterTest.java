/*
 * Opens the agent tabs and the agent center with AppConfig's H5 URL set to a local base, and
 * checks the URLs their web views load. The tests drive the native side by calling the page
 * bridge's callNative method by reflection, as page script would. Each bridge event is checked by
 * the activity intent it starts, or by the lack of one when the page's host differs from the base.
 */
package com.torrator.qingyan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.history.MineAgentActivity;
import com.torrator.qingyan.home.HomeBotFragment;
import com.torrator.qingyan.home.MineAgenttFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.QuadeRioCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util3.ActionThrottle;
import app.util3.AppConfig;
import app.util3.AppContext;

/** "My agents" (MineAgentActivity: agent square + my agents tabs) and the agent center page they open. */
@RunWith(RobolectricTestRunner.class)
public class AgentCenterTest {
    /**
     * Base for every page URL. The tests check loaded URLs and started intents, not page content.
     */
    private static final String BASE = "http://127.0.0.1:9/";

    /**
     * The AMWebview in the fragment's layout wraps the WebView that the shadow calls inspect.
     */
    private static WebView webViewOf(Fragment fragment) {
        return ((AMWebview) fragment.getView().findViewById(R.id.wv_main_amwebview_cm)).getWebView();
    }

    /**
     * Gets the object the WebView exposes to script as ChatglmOpenJSBridge and calls its
     * callNative(event, json) by reflection, because its class is not named here. The await that
     * follows has a condition that already holds.
     */
    private static void bridge(WebView webView, String event, String json) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("ChatglmOpenJSBridge");
        bridge.getClass().getMethod("callNative", String.class, String.class).invoke(bridge, event, json);
        WebTestSupport.await(() -> true);
    }

    @Test
    public void myAgentsOpenTheAgentCenterWhichSearchesAndOpensPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url(BASE);
        // The throttle time is static, so it is reset here before this test's taps and bridge
        // calls.
        ActionThrottle.lastActionTime = 0;
        MineAgentActivity tabs = Robolectric.buildActivity(MineAgentActivity.class).setup().get();
        WebView square = null, mine = null;
        // The two tab fragments are found by class. If either is missing, its WebView stays null
        // and the shadowOf calls below fail.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeBotFragment) square = webViewOf(f);
            if (f instanceof MineAgenttFragment) mine = webViewOf(f);
        }
        assertTrue(shadowOf(square).getLastLoadedUrl().startsWith(BASE + "agentsquare?"));
        assertTrue(shadowOf(mine).getLastLoadedUrl().startsWith(BASE + "agents/mine?"));

        // The settings-center event on the mine tab must open QuadeRioCenterActivity in search
        // mode, which the type extra shows.
        bridge(mine, "agent_to_bot_settings_center", "{\"url\":\"" + BASE + "agents/center\"}");
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(QuadeRioCenterActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("intelligent_agent_search_type", open.getStringExtra("intelligent_agent_type"));

        // The center is built from that exact intent, so its URL and search type come from the
        // bridge call.
        QuadeRioCenterActivity center = Robolectric.buildActivity(QuadeRioCenterActivity.class, open).setup().get();
        WebView page = center.webView.getWebView();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(BASE + "agents/center?"));
        assertEquals(View.VISIBLE, center.findViewById(R.id.tv_cancel).getVisibility());
        ((EditText) center.findViewById(R.id.et_search)).setText("翻译");
        // Typing the keyword makes the center call agentSearch in page script, with the keyword as
        // URL-encoded JSON, here {"keyword":"翻译"}.
        WebTestSupport.await(() -> true);
        assertEquals("javascript:ChatglmOpenNativeBridge.calljs('agentSearch', '%7B%22keyword%22%3A%22%E7%BF%BB%E8%AF%91%22%7D')",
                shadowOf(page).getLastEvaluatedJavascript());

        // A full-screen request opens FullScreenWebViewContainerActivity with the requested URL
        // unchanged.
        bridge(page, "web_base_open_full_screen_web", "{\"url\":\"" + BASE + "agents/config\"}");
        Intent full = shadowOf(center).getNextStartedActivity();
        assertEquals(FullScreenWebViewContainerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(BASE + "agents/config", full.getStringExtra("url"));

        // Cancel must finish the center.
        center.findViewById(R.id.tv_cancel).performClick();
        assertTrue(center.isFinishing());
    }

    @Test
    public void pageOfAnotherHostGetsNoBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url(BASE);
        Intent intent = new Intent(app, QuadeRioCenterActivity.class).putExtra("url", "http://localhost:9/agents/center");
        QuadeRioCenterActivity center = Robolectric.buildActivity(QuadeRioCenterActivity.class, intent).setup().get();
        bridge(center.webView.getWebView(), "web_base_open_full_screen_web", "{\"url\":\"" + BASE + "agents/config\"}");
        assertNull(shadowOf(center).getNextStartedActivity());
    }

    @Test
    public void anImagePromptWithOnlyATextOpensTheChatWithIt() throws Exception {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        AppConfig.getInstance().setH5Url(BASE);
        MineAgentActivity tabs = Robolectric.buildActivity(MineAgentActivity.class).setup().get();
        WebView mine = null;
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineAgenttFragment) mine = webViewOf(f);
        }

        // An image-conversation event carrying only text opens ChatPagerActivity, with bot_key
        // edit_community_prompt and the text as bot_data.
        bridge(mine, "img_conversation", "{\"text\":\"画一只猫\"}");
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatPagerActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("edit_community_prompt", chat.getStringExtra("bot_key"));
        assertEquals("画一只猫", chat.getStringExtra("bot_data"));
    }
}
