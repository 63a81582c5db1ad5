// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's operation-api, feed-api, member-api endpoints, answered from in-memory state.
package server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MQTT notices (the app's MqttManager): operation-api/config/mqtt_access hands out the broker (MqttBroker), the
 * user name encrypted with the app's AES key (the setting native_keys.mqtt_aes_key_prod, else
 * _test: the key the app's NativeKeyStore reads) and a fresh token each time; the task
 * notifications the top pop-up shows (feed-api/welcome/v3/notification, delivered once) and the
 * score activity status (member-api/member/score_activity_status).
 */
public final class MqttApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Without a key setting the backend's key is one the app can't have: it then can't decrypt. */
    private static final String UNSHARED_KEY = UUID.randomUUID().toString().substring(0, 16);
    /** user id -> task notifications not yet fetched. */
    static final Map<String, List<Map<String, Object>>> TASKS = new ConcurrentHashMap<>();
    /** user id -> notifications fetched so far (the score activity counts them). */
    static final Map<String, Integer> DELIVERED = new ConcurrentHashMap<>();

    static void register(StandInServer s) {
        s.post("operation-api/config/mqtt_access", call -> {
            String username;
            try {
                username = call.user().id;
            } catch (StandInServer.ApiError signedOut) {
                username = "guest";
            }
            String key = aesKey();
            String host = key.equals(UNSHARED_KEY) ? java.net.InetAddress.getLoopbackAddress().getHostAddress() : MqttBroker.shared().host();
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("host", host);
            config.put("encrypted_username", encrypt(username, key));
            config.put("token", "mqtt-" + Long.toHexString(RANDOM.nextLong()));
            config.put("expires", 3600);
            return config;
        });
        s.get("feed-api/welcome/v3/notification", call -> {
            String userId = call.user().id;
            List<Map<String, Object>> list = new ArrayList<>(TASKS.getOrDefault(userId, List.of()));
            TASKS.remove(userId);
            DELIVERED.merge(userId, list.size(), Integer::sum);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("badge", String.valueOf(list.size()));
            data.put("list", list);
            return data;
        });
        s.get("member-api/member/score_activity_status", call -> {
            int score = DELIVERED.getOrDefault(call.user().id, 0) * 10;
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("status", score >= 100 ? -1 : 1);
            status.put("current_score", score);
            status.put("target_score", 100);
            status.put("remain_days", 7);
            status.put("title", "积分狂欢季");
            status.put("content", score >= 100 ? "积分已达标，快来领取福利" : "已得 " + score + " 积分");
            return status;
        });
    }

    /**
     * A task of the user finished: its notification waits for the app's fetch, and the backend
     * tells the app on the broker (client_message, biz_type conversation_finish, status 2).
     */
    public static void taskFinished(Accounts.User user, String conversationId, String title, String content) throws Exception {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("title", title);
        item.put("content", content);
        item.put("conversation_id", conversationId);
        item.put("event_type", "conversation_finish");
        TASKS.computeIfAbsent(user.id, k -> new CopyOnWriteArrayList<>()).add(item);
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("status", 2);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("biz_type", "conversation_finish");
        message.put("content", conversationId);
        message.put("extra", extra);
        MqttBroker.shared().publish("client_message", StandInServer.GSON.toJson(message));
    }

    static String aesKey() {
        String key = System.getProperty("native_keys.mqtt_aes_key_prod");
        if (key == null || key.isEmpty()) {
            key = System.getProperty("native_keys.mqtt_aes_key_test");
        }
        return key == null || key.isEmpty() ? UNSHARED_KEY : key;
    }

    /** Base64 of a random 16-byte IV and the AES/CBC/PKCS5Padding cipher text (the app's MqttAesCrypto reads it). */
    static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
