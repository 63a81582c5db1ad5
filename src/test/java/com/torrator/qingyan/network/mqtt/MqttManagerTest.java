/*
 * Tests MqttManager against the shared MqttBroker and server. setUp sets both key properties,
 * consent, a fixed device id and a receiver that collects NotificationData broadcasts. startMqtt
 * drops the singleton, runs MainProcessLauncher's start steps as a new process would, and observes
 * the manager's LiveData. It then waits until the broker log shows a new client_message line for
 * the client id. Tests publish or send notices on the broker and check events, broadcasts, popups,
 * the history list, reconnects and config fetches.
 */
package com.torrator.qingyan.network.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryAdapter;
import com.torrator.qingyan.history.HistoryFragment;
import com.torrator.qingyan.history.HistroyData;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.push.MqttListenerService;
import com.torrator.qingyan.common.AMApplication;
import com.torrator.qingyan.process.MainProcessLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.loading.TopPopupDialog;
import app.util3.AppConfig;
import app.util3.Analytics;
import server.Accounts;
import server.AgentApi;
import server.MainchatApi;
import server.MqttApi;
import server.MqttBroker;
import server.StandInServer;

/** MQTT notices: the broker from the stand-in's mqtt_access answer, client_message events, token notices. */
@RunWith(RobolectricTestRunner.class)
public class MqttManagerTest {
    private StandInServer server;
    private MqttBroker broker;
    private AMApplication app;
    private String clientId;
    /**
     * Every LiveData event from the manager, in arrival order.
     */
    private final List<MqttManager.MqttEvent> events = new ArrayList<>();
    /**
     * Every NotificationData sent on the local broadcast action.
     */
    private final List<NotificationData> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AMApplication.getInstance();
        server = StandInServer.shared();
        broker = MqttBroker.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // Both environment properties get the same 16-character value, so the key matches
        // whichever environment is in use.
        System.setProperty("native_keys.mqtt_aes_key_test", "mqtt-key-0123456");
        System.setProperty("native_keys.mqtt_aes_key_prod", "mqtt-key-0123456");
        AppConfig.getInstance().setPrivacyAgreed(app, true);
        // The fixed id makes the client id end in @@@mqtt-test-device, and androidIdLoaded is
        // reset alongside it.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "mqtt-test-device");
        Analytics.getInstance().androidIdLoaded = false;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add((NotificationData) intent.getSerializableExtra("message_data"));
            }
        }, new IntentFilter("action_local_broadcast"));
    }

    @After
    public void tearDown() {
        MqttManager.reset();
        System.clearProperty("native_keys.mqtt_aes_key_test");
        System.clearProperty("native_keys.mqtt_aes_key_prod");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Accounts.User signIn(String phone) {
        Map<String, Object> tokens = server.accounts.loginVerified(phone);
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setLoggedIn(true);
        return server.accounts.userOfPhone(phone);
    }

    private int connects() throws Exception {
        // Counts "as <clientId> " in the broker log. A split with limit -1 keeps trailing empty
        // parts, so n occurrences give n+1 parts: two occurrences give 3 parts and a count of 2.
        return broker.log().split("as " + clientId + " ", -1).length - 1;
    }

    /** A new process: MqttManager is made again by MainProcessLauncher.initMqtt. */
    private void newProcess() throws Exception {
        // reset alone does not drop the singleton, so the private static field is nulled by
        // reflection and the next start makes a new manager.
        MqttManager.reset();
        Field instance = MqttManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The main process starts (consent given): MainProcessLauncher inits and starts MQTT; waits for client_message. */
    private MqttManager startMqtt() throws Exception {
        newProcess();
        // The prefix follows the app's environment, and the suffix is the device id set in setUp.
        clientId = (AppConfig.getInstance().isTestEnv() ? "GID_TEST" : "GID_PROD") + "@@@mqtt-test-device";
        // The number of earlier client_message lines for this id, so the wait below needs a new
        // one rather than one from an earlier test.
        int before = broker.log().split(clientId + " 0 client_message", -1).length;
        MainProcessLauncher launcher = new MainProcessLauncher();
        launcher.attachBaseContext(app);
        launcher.beforeOnCreate(app);
        launcher.onCreate();
        MqttManager manager = MqttManager.getInstance();
        // observeForever needs no lifecycle owner, so every event is collected for the whole test.
        manager.liveData().observeForever(events::add);
        await(() -> {
            try {
                return broker.log().split(clientId + " 0 client_message", -1).length > before;
            } catch (Exception e) {
                return false;
            }
        });
        return manager;
    }

    @Test
    public void newMessageOnTheBrokerReachesLiveDataAndThePopupBroadcast() throws Exception {
        Accounts.User user = signIn("13900001601");
        MqttManager manager = startMqtt();
        assertTrue(manager.isConnected());
        // The broker log must name the signed-in user's id.
        assertTrue(broker.log().contains("u'" + user.id + "'"));

        broker.publish("client_message", "{\"biz_type\":\"notify.new_message\",\"extra\":{\"payload\":{"
                + "\"notify_new_message\":{\"content\":\"你好\",\"conversation_id\":\"conv-1\",\"history_id\":\"h-1\"},"
                + "\"sender\":{\"id\":\"agent-1\",\"name\":\"小智\"}}}}");
        await(() -> !broadcasts.isEmpty());

        assertEquals("notify.new_message", events.get(events.size() - 1).bizType);
        NotificationData.TaskItem item = broadcasts.get(0).getList().get(0);
        assertEquals("小智", item.getTitle());
        assertEquals("你好", item.getContent());
        // The chat route is built from the sender, conversation and history ids: agent-1, conv-1
        // and h-1 give this path.
        assertEquals("/clawChat?assistantId=agent-1&conversationId=conv-1&targetId=h-1", item.getChatMode());
    }

    @Test
    public void newMessageShowsTheTopPopupOnTheResumedPage() throws Exception {
        signIn("13900001605");
        startMqtt();
        // A resumed page is set up so the popup has somewhere to show.
        Robolectric.buildActivity(BaseActivity.class).setup();

        broker.publish("client_message", "{\"biz_type\":\"notify.new_message\",\"extra\":{\"payload\":{"
                + "\"notify_new_message\":{\"content\":\"你好\",\"conversation_id\":\"conv-5\"},"
                + "\"sender\":{\"id\":\"agent-5\",\"name\":\"小智\"}}}}");
        await(() -> ShadowDialog.getLatestDialog() instanceof TopPopupDialog);

        TopPopupDialog popup = (TopPopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("小智", ((TextView) popup.findViewById(com.torrator.qingyan.core.widget.R.id.tv_pop_title)).getText().toString());
    }

    @Test
    public void finishedTaskFetchesTheNotificationsAndBroadcastsThem() throws Exception {
        Accounts.User user = signIn("13900001602");
        startMqtt();

        // A finished task on the server is followed by a conversation_finish event, and the
        // fetched notification is broadcast with its title and conversation.
        MqttApi.taskFinished(user, "conv-2", "深度研究完成", "报告已生成");
        await(() -> !broadcasts.isEmpty());

        assertEquals("conversation_finish", events.get(events.size() - 1).bizType);
        NotificationData.TaskItem item = broadcasts.get(0).getList().get(0);
        assertEquals("深度研究完成", item.getTitle());
        assertEquals("conv-2", item.getConversation_id());
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Depth-first through each fragment and its child fragments; returns the first match, or
        // null.
        for (Fragment f : fm.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> titles(HistoryFragment history) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = history.requireView().findViewById(R.id.rv_history);
        for (HistroyData d : ((HistoryAdapter) list.getAdapter()).getmHistoryDataList()) {
            // Only rows that carry this kind of data contribute a title.
            if (d.xiaoZhiHistoryData != null) titles.add(d.xiaoZhiHistoryData.title);
        }
        return titles;
    }

    @Test
    public void finishedConversationRefreshesTheHistoryList() throws Exception {
        Accounts.User user = signIn("13900001606");
        AgentApi.createPartner(user, "tutor", "小明", "");
        startMqtt();
        HomePagerActivity home = Robolectric.buildActivity(HomePagerActivity.class).setup().get();
        HistoryFragment history = find(home.getSupportFragmentManager(), HistoryFragment.class);
        // About a second of looper pumping lets home finish its first history load before the
        // record is added, so the record starts out absent.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        MainchatApi.record(user, "65940acff94777010aa6b796", null, "后台完成的研究", "报告", System.currentTimeMillis() / 1000);
        assertFalse(titles(history).contains("后台完成的研究"));

        // The notice names a different conversation than the record, yet the history list must
        // reload and show it.
        broker.publish("client_message", "{\"biz_type\":\"conversation_finish\",\"content\":\"conv-other\"}");
        await(() -> titles(history).contains("后台完成的研究"));

        assertTrue(titles(history).contains("后台完成的研究"));
    }

    @Test
    public void tokenExpireNoticeLogsInAgainWithAFreshToken() throws Exception {
        signIn("13900001603");
        MqttManager manager = startMqtt();
        // Counts before the notice, compared with counts after it.
        long fetches = accessFetches();
        int before = connects();

        broker.notice("tokenExpireNotice", "{}");
        await(() -> {
            try {
                return connects() > before && manager.isConnected();
            } catch (Exception e) {
                return false;
            }
        });

        // Exactly one new access fetch and one new connection must follow the notice.
        assertEquals(fetches + 1, accessFetches());
        assertEquals(before + 1, connects());
        assertTrue(manager.isConnected());
    }

    @Test
    public void listenerServiceRelaysEachEventAsALocalBroadcast() throws Exception {
        startMqtt();
        List<String> relayed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent.getStringExtra("topic") + " " + intent.getStringExtra("payload"));
            }
        }, new IntentFilter("com.example.app.ACTION_MQTT_MESSAGE"));
        // The launcher started the listener service, which the test builds from the captured
        // intent and starts.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MqttListenerService.class.getName(), started.getComponent().getClassName());
        MqttListenerService service = Robolectric.buildService(MqttListenerService.class, started).create().startCommand(0, 1).get();

        broker.publish("client_message", "{\"biz_type\":\"forum\"}");
        // Each event is relayed as topic then payload, and here the biz_type is the topic.
        String forum = "forum {\"biz_type\":\"forum\"}";
        await(() -> relayed.contains(forum));

        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(relayed.contains(forum));
    }

    @Test
    public void aWrongKeyDoesNotConnect() throws Exception {
        signIn("13900001604");
        newProcess();
        clientId = "GID_TEST@@@wrong-key";
        // The key passed here differs from the one in setUp. The access config is still fetched,
        // and after 300 ms more with the looper idled, no connection for this client id may
        // appear.
        MqttManager.init(app, clientId, "another-key-6543");
        int before = connects();
        long fetches = accessFetches();
        MqttManager.getInstance().start();
        await(() -> accessFetches() > fetches);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, connects());
        assertTrue(!MqttManager.getInstance().isConnected());
    }

    @Test
    public void startAfterAResetDuringTheConfigFetchStillConnects() throws Exception {
        signIn("13900001607");
        newProcess();
        clientId = "GID_TEST@@@reset-during-fetch";
        MqttManager.init(app, clientId, "mqtt-key-0123456");
        MqttManager manager = MqttManager.getInstance();
        manager.start();
        // signed out and in again before the first fetch is answered
        MqttManager.reset();
        // Starting the same manager again, after a reset while its first fetch was unanswered,
        // must still connect.
        manager.start();
        await(manager::isConnected);

        assertTrue(manager.isConnected());
    }

    private long accessFetches() {
        // Counts logged requests ending in the mqtt_access path, across all tests on the shared
        // server, so callers compare counts before and after.
        return server.requests().stream().filter(r -> r.endsWith("operation-api/config/mqtt_access")).count();
    }
}
