/*
 * Tests how PushNavigator.handleJPushData turns a push action and its JSON params into the next
 * activity started from a bare test Activity. The route helper builds a JPushData, hands it over
 * with an optional message JSON, drains the main looper and returns the next started intent, or
 * null when nothing was started. One test instead follows a real notification tap from
 * RouterActivity. It sets up each started activity in turn until an intent for ChatPagerActivity
 * appears. AppContext is initialised before every test.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torrator.qingyan.bean.JPushData;
import com.torrator.qingyan.home.RouterActivity;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.network.mqtt.MqttManager;
import com.torrator.qingyan.process.MainProcessLauncher;
import com.torrator.qingyan.setting.CWebviewActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util3.AppConfig;
import app.util3.AppContext;
import io.flutter.embedding.engine.FlutterEngineGroup;
import server.StandInServer;

/** A push action (HomePagerActivity hands it to PushNavigator) opens a chat page, a web page or login. */
@RunWith(RobolectricTestRunner.class)
public class PushNavigatorTest {
    /**
     * The plain Activity that the navigator starts from; its shadow records the intents it
     * launches.
     */
    private Activity activity;

    @Before
    public void setUp() {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns null when the push starts nothing, which the web-page test uses for a rejected url.
     */
    private Intent route(String action, String params, String msgJson) throws Exception {
        JPushData data = new JPushData();
        data.action = action;
        data.params = params;
        PushNavigator.handleJPushData(data, msgJson, activity);
        // Starts posted to the main looper would otherwise not yet be recorded when the next
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationTapGoesThroughHomeToTheChatWithThePrompt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().setH5Url(StandInServer.shared().baseUrl());
        AppConfig.getInstance().setPrivacyAgreed(app, true);
        MqttManager.init(app, "GID_TEST@@@push-test", null);
        // flutterEngineGroup is static, so it is created only if an earlier test has not already
        // set it.
        if (MainProcessLauncher.flutterEngineGroup == null) {
            MainProcessLauncher.flutterEngineGroup = new FlutterEngineGroup(app);
        }
        String pushData = new JSONObject().put("action", "img_conversation").put("params", "{\"real_prompt\":\"画一只猫\"}").toString();

        Intent next = new Intent(app, RouterActivity.class).putExtra("pushData", pushData);
        List<String> path = new ArrayList<>();
        // Each step records the short class name, sets up that activity with its intent, drains
        // the looper and takes the intent it started; the walk stops at ChatPagerActivity or when
        // nothing is started.
        while (next != null && !ChatPagerActivity.class.getName().equals(next.getComponent().getClassName())) {
            path.add(next.getComponent().getShortClassName());
            Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(shown).getNextStartedActivity();
        }
        Intent chat = next;
        // The recorded path is the failure message, so a miss shows which activities were passed
        // through.
        assertTrue(path.toString(), path.contains(".homepager.HomePagerActivity"));
        assertEquals("edit_community_prompt", chat.getStringExtra("bot_key"));
        assertEquals("画一只猫", chat.getStringExtra("bot_data"));
    }

    @Test
    public void promptPushWithATrustedUrlOpensTheWebPage() throws Exception {
        // A url on app.example opens CWebviewActivity with the url as an extra; the same action
        // with other.example starts nothing, so route returns null.
        Intent web = route("normal_with_prompt_conversation", "{\"url\":\"https://app.example/act\",\"title\":\"活动\"}", "{}");

        assertEquals(CWebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/act", web.getStringExtra("url"));
        assertNull(route("normal_with_prompt_conversation", "{\"url\":\"https://other.example/x\"}", "{}"));
    }

    @Test
    public void imagePromptPushOpensANewChatWithThePrompt() throws Exception {
        Intent chat = route("img_conversation", "{\"real_prompt\":\"画一只猫\"}", null);

        assertEquals(ChatPagerActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("edit_community_prompt", chat.getStringExtra("bot_key"));
        assertEquals("画一只猫", chat.getStringExtra("bot_data"));
    }

    @Test
    public void conversationPushReopensTheHistoryConversation() throws Exception {
        // The conversation_id from params becomes "id" in bot_data, assistant_id is taken from the
        // message JSON, and from_push is set to true.
        Intent chat = route("open_conversation", "{\"conversation_id\":\"c9\"}", "{\"assistant_id\":\"a1\"}");

        assertEquals("history_record_to_bot_details", chat.getStringExtra("bot_key"));
        JSONObject data = new JSONObject(chat.getStringExtra("bot_data"));
        assertEquals("c9", data.getString("id"));
        assertEquals("a1", data.getString("assistant_id"));
        assertTrue(data.getBoolean("from_push"));
    }

    @Test
    public void agentConversationPushAsksALoggedOutUserToLogIn() throws Exception {
        // Only whether the started class name contains "Login" is checked, not which login screen
        // it is.
        AppConfig.getInstance().setLoggedIn(false);

        Intent login = route("open_agentmore", "{\"agent_id\":\"a1\",\"conversation_id\":\"c1\"}", "{}");

        assertTrue(login.getComponent().getClassName().contains("Login"));
    }
}
