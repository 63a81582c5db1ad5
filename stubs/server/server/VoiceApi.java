// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's digital-human-api, live-chat-api, chatglm/live-chat-api endpoints, answered from in-memory state.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The voice part's endpoints: the read-aloud TTS streams (WebSocket digital-human-api/v1/tts/stream
 * for the agents, digital-human-api/v1/tts for the LLJ digital human) and the live AI call's room
 * (live-chat-api/chat). Speech is a 440 Hz tone, 60 ms per character of the text asked for.
 */
final class VoiceApi {
    static final int STREAM_RATE = 24000;
    static final int LLJ_RATE = 22050;
    static final AtomicInteger rooms = new AtomicInteger();
    /** room id -> the request that opened it (phone, rtc_type, scene). */
    static final Map<String, Map<String, Object>> openRooms = new LinkedHashMap<>();

    static void register(StandInServer s) {
        // CustomTTSManager: {"business_message_type":"transform","t":text,"history_id",...,"is_last"}
        // -> WAV packets (sequence 1, then the last one negative)
        s.websocket("digital-human-api/v1/tts/stream", (ws, text) -> {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            if (!"transform".equals(str(m, "business_message_type"))) return;
            byte[] pcm = tone(str(m, "t"), STREAM_RATE);
            send(ws, str(m, "history_id"), "", wav(half(pcm, 0), STREAM_RATE), 1);
            send(ws, str(m, "history_id"), "", wav(half(pcm, 1), STREAM_RATE), -2);
        });
        // CustomLLJTTSManager: {"business_message_type":"transform","pack_id","message_content","unique_id",...}
        // -> raw PCM packets for that pack / unique id
        s.websocket("digital-human-api/v1/tts", (ws, text) -> {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            if (!"transform".equals(str(m, "business_message_type"))) return;
            byte[] pcm = tone(str(m, "message_content"), LLJ_RATE);
            send(ws, str(m, "pack_id"), str(m, "unique_id"), half(pcm, 0), 1);
            send(ws, str(m, "pack_id"), str(m, "unique_id"), half(pcm, 1), -2);
        });

        // LiveCallDataSource.getLiveChat: {phone, voiceType, rtc_type, default_scene_id, assistant_id, grade}
        // (with a custom base URL the app sends it under "chatglm/")
        StandInServer.Handler liveChat = call -> {
            String phone = call.field("phone");
            if (phone == null) throw new StandInServer.ApiError(10001, "phone is required");
            String roomId = "room-" + rooms.incrementAndGet();
            Map<String, Object> opened = new LinkedHashMap<>();
            opened.put("phone", phone);
            opened.put("rtc_type", call.field("rtc_type"));
            opened.put("default_scene_id", call.field("default_scene_id"));
            opened.put("assistant_id", call.field("assistant_id"));
            synchronized (openRooms) {
                openRooms.put(roomId, opened);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("room_id", roomId);
            result.put("user_id", String.valueOf(10000 + rooms.get()));
            result.put("auth_token", "rtc-" + roomId + "-" + Integer.toHexString(phone.hashCode()));
            result.put("rtc_type", "agora".equals(call.field("rtc_type")) ? "agora" : "volc");
            result.put("digitalHuman", false);
            return result;
        };
        s.post("live-chat-api/chat", liveChat);
        s.post("chatglm/live-chat-api/chat", liveChat);

        // The LLJ digital human: one running conversation per signed-in user (history_list gives
        // it), and a call stream (SSE) per question that tells the app the room the digital human
        // answers in; a question naming an activity ("活动") hits the activity keyword.
        s.get("llj-api/v1/chat/history_list", call -> {
            Map<String, Object> conversation = new LinkedHashMap<>();
            conversation.put("conversation_id", lljConversation(call.user().id));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("list", java.util.List.of(conversation));
            return result;
        });
        s.post("llj-api/v1/stream", call -> {
            call.user();
            JsonObject body = call.json();
            String conversationId = str(body, "conversation_id");
            if (conversationId.isEmpty()) throw new StandInServer.ApiError(10001, "conversation_id is required");
            String ask = "";
            try {
                ask = body.getAsJsonArray("messages").get(0).getAsJsonObject().getAsJsonArray("content")
                        .get(0).getAsJsonObject().get("text").getAsString();
            } catch (RuntimeException noQuestion) {
                // a stream opened without a question (refresh)
            }
            String room = "llj-" + conversationId;
            boolean activity = ask.contains("活动");
            return call.sse(out -> {
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("user_id", String.valueOf(20000 + Math.abs(conversationId.hashCode() % 10000)));
                user.put("token", "rtc-" + room);
                Map<String, Object> human = new LinkedHashMap<>();
                human.put("user_id", "88888");
                human.put("token", "");
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("room_id", room);
                info.put("conn_id", "conn-" + rooms.incrementAndGet());
                info.put("client_connection_helper_param", user);
                info.put("digital_human_connection_helper_param", human);
                info.put("code", 0);
                Map<String, Object> chunk = new LinkedHashMap<>();
                chunk.put("hit_activity_keyword", activity);
                chunk.put("digital_human_info", info);
                out.data(chunk);
            });
        });
        // The LLJ call's background music: two tunes (a tone each), played from this server.
        s.get("llj-api/v1/reference/bgm_list", call -> {
            java.util.List<Map<String, Object>> list = new java.util.ArrayList<>();
            for (String id : new String[]{"1", "2"}) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", id);
                item.put("url", s.baseUrl() + "llj-api/v1/reference/bgm/" + id);
                list.add(item);
            }
            return list;
        });
        s.get("llj-api/v1/reference/bgm/{id}", call ->
                new StandInServer.Raw("audio/wav", wav(tone("bgm" + call.param("id"), LLJ_RATE), LLJ_RATE)));
        // The LLJ chat page's background (clientConfig's llj_fun.llj_bg): a still picture, 9:16.
        s.get("llj-api/v1/reference/background", call -> {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(360, 640, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(0xCBCFD5), 0, 640, new java.awt.Color(0xB2B7C0)));
            g.fillRect(0, 0, 360, 640);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return new StandInServer.Raw("image/png", png.toByteArray());
        });
        // The LLJ page's greeting button: a greeting picked at random, which the app sends as the user's message.
        s.get("llj-api/v1/reference/random_greeting", call ->
                Map.of("text", GREETINGS[java.util.concurrent.ThreadLocalRandom.current().nextInt(GREETINGS.length)]));
        s.post("llj-api/v1/digital_human/exit_room", call -> str(call.json(), "room_id"));
        s.post("llj-api/v1/digital_human/interrupt", call -> str(call.json(), "room_id"));
    }

    static final Map<String, String> lljConversations = new LinkedHashMap<>();
    /** The greetings the LLJ page's greeting button is answered with. */
    static final String[] GREETINGS = {"你好呀，今天过得怎么样？", "嗨，给我讲个有趣的故事吧", "早上好，今天有什么新鲜事？", "我们来聊聊最近看的电影吧"};

    private static synchronized String lljConversation(String user) {
        return lljConversations.computeIfAbsent(user, u -> "llj-conv-" + (lljConversations.size() + 1));
    }

    private static String str(JsonObject m, String key) {
        return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : "";
    }

    private static void send(StandInServer.WebSocket ws, String packId, String uniqueId, byte[] audio, int sequence)
            throws IOException {
        Map<String, Object> packet = new LinkedHashMap<>();
        packet.put("business_message_type", "transform");
        packet.put("pack_id", packId);
        packet.put("unique_id", uniqueId);
        packet.put("message_content", Base64.getEncoder().encodeToString(audio));
        packet.put("sequence", sequence);
        packet.put("finished", sequence < 0);
        ws.send(StandInServer.GSON.toJson(packet));
    }

    /** 16-bit mono PCM: a 440 Hz tone, 60 ms per character. */
    static byte[] tone(String text, int rate) {
        int samples = rate * 60 / 1000 * Math.max(1, text.length());
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    private static byte[] half(byte[] pcm, int which) {
        int mid = pcm.length / 4 * 2;
        return which == 0 ? java.util.Arrays.copyOfRange(pcm, 0, mid) : java.util.Arrays.copyOfRange(pcm, mid, pcm.length);
    }

    /** A canonical 44-byte RIFF/WAVE header (PCM, mono, 16 bit) before the samples. */
    static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        h.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.array(), 0, 44);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }
}
