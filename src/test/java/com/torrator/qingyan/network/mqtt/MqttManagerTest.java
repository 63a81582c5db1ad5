package com.torrator.qingyan.network.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.push.MqttListenerService;
import com.torrator.qingyan.security.NativeKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.Accounts;
import server.MqttApi;
import server.MqttBroker;
import server.StandInServer;

/** MQTT notices: the broker from the stand-in's mqtt_access answer, client_message events, token notices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttManagerTest {
    private static final String CLIENT_ID = "GID_TEST@@@mqtt-test-device";
    private StandInServer server;
    private MqttBroker broker;
    private Application app;
    private final List<MqttManager.MqttEvent> events = new ArrayList<>();
    private final List<NotificationData> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        server = StandInServer.shared();
        broker = MqttBroker.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        System.setProperty("native_keys.mqtt_aes_key_test", "mqtt-key-0123456");
        System.setProperty("native_keys.mqtt_aes_key_prod", "mqtt-key-0123456");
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
        return broker.log().split("as " + CLIENT_ID + " ", -1).length - 1;
    }

    /** As MainProcessLauncher.initMqtt: init with the client id and the AES key, then start; waits for client_message. */
    private MqttManager startMqtt() throws Exception {
        MqttManager.reset();
        MqttManager.init(app, CLIENT_ID, NativeKeyStore.getMqttAesKeyTest());
        MqttManager manager = MqttManager.getInstance();
        manager.liveData().observeForever(events::add);
        int before = broker.log().split(CLIENT_ID + " 0 client_message", -1).length;
        manager.start();
        await(() -> {
            try {
                return broker.log().split(CLIENT_ID + " 0 client_message", -1).length > before;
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
        assertTrue(broker.log().contains("u'" + user.id + "'"));

        broker.publish("client_message", "{\"biz_type\":\"notify.new_message\",\"extra\":{\"payload\":{"
                + "\"notify_new_message\":{\"content\":\"你好\",\"conversation_id\":\"conv-1\",\"history_id\":\"h-1\"},"
                + "\"sender\":{\"id\":\"agent-1\",\"name\":\"小智\"}}}}");
        await(() -> !broadcasts.isEmpty());

        assertEquals("notify.new_message", events.get(events.size() - 1).bizType);
        NotificationData.TaskItem item = broadcasts.get(0).getList().get(0);
        assertEquals("小智", item.getTitle());
        assertEquals("你好", item.getContent());
        assertEquals("/clawChat?assistantId=agent-1&conversationId=conv-1&targetId=h-1", item.getChatMode());
    }

    @Test
    public void finishedTaskFetchesTheNotificationsAndBroadcastsThem() throws Exception {
        Accounts.User user = signIn("13900001602");
        startMqtt();

        MqttApi.taskFinished(user, "conv-2", "深度研究完成", "报告已生成");
        await(() -> !broadcasts.isEmpty());

        assertEquals("conversation_finish", events.get(events.size() - 1).bizType);
        NotificationData.TaskItem item = broadcasts.get(0).getList().get(0);
        assertEquals("深度研究完成", item.getTitle());
        assertEquals("conv-2", item.getConversation_id());
    }

    @Test
    public void tokenExpireNoticeLogsInAgainWithAFreshToken() throws Exception {
        signIn("13900001603");
        MqttManager manager = startMqtt();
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
        MqttListenerService service = Robolectric.buildService(MqttListenerService.class).create().startCommand(0, 1).get();

        broker.publish("client_message", "{\"biz_type\":\"forum\"}");
        String forum = "forum {\"biz_type\":\"forum\"}";
        await(() -> relayed.contains(forum));

        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(relayed.contains(forum));
    }

    @Test
    public void aWrongKeyDoesNotConnect() throws Exception {
        signIn("13900001604");
        MqttManager.reset();
        MqttManager.init(app, CLIENT_ID, "another-key-6543");
        int before = connects();
        long fetches = accessFetches();
        MqttManager.getInstance().start();
        await(() -> accessFetches() > fetches);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, connects());
        assertTrue(!MqttManager.getInstance().isConnected());
    }

    private long accessFetches() {
        return server.requests().stream().filter(r -> r.endsWith("operation-api/config/mqtt_access")).count();
    }
}
