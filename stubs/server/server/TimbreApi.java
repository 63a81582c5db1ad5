// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's digital-human-api, operation-api endpoints, answered from in-memory state.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TTS voices (settings part): digital-human-api/v1/user_tts/* (official voices, the user's cloned
 * voices, the voice in use, a voice's detail, the read-aloud text, the recognised-text check,
 * cloning from an uploaded sample) and operation-api/tool/audio_asr (recordings with their
 * recognised text).
 * A voice's sample is served from digital-human-api/v1/user_tts/audio/{id}.
 */
final class TimbreApi {

    private static final String[] TEXTS = {
            "今天天气晴朗，我想去公园散步。",
            "清晨的阳光洒在窗台上，一切都很安静。",
            "读书使人充实，讨论使人机智。"};
    private static final String[][] OFFICIAL = {
            {"official-1", "温柔女声"}, {"official-2", "沉稳男声"}, {"official-3", "活泼童声"}};

    /** A user's cloned voices (newest first) and the voice in use. */
    static final class Voices {
        final List<Map<String, Object>> own = new ArrayList<>();
        String usingId = OFFICIAL[0][0];
    }

    private static final Map<Accounts.User, Voices> VOICES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<String, byte[]> AUDIO = new ConcurrentHashMap<>();
    /** Recordings sent to audio_asr: the file name and the text sent with it. */
    static final List<String> ASR_SAMPLES = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger IDS = new AtomicInteger();

    static Voices voicesOf(Accounts.User user) {
        return VOICES.computeIfAbsent(user, u -> new Voices());
    }

    static void register(StandInServer s) {
        for (String[] official : OFFICIAL) AUDIO.put(official[0], silentWav());
        String prefix = "digital-human-api/v1/user_tts";
        s.get(prefix + "/standard_text", call -> {
            call.user();
            return Map.of("text", TEXTS[IDS.incrementAndGet() % TEXTS.length]);
        });
        s.post(prefix + "/check", call -> {
            call.user();
            String source = call.field("source_text");
            String dest = call.field("dest_text");
            double similarity = similarity(source, dest);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("is_pass", similarity >= 0.8);
            info.put("similarity", similarity);
            info.put("source_text", source);
            info.put("dest_text", dest);
            return info;
        });
        s.get(prefix + "/list", call -> {
            Voices v = voicesOf(call.user());
            synchronized (v) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> item : v.own) list.add(withStatus(item, v.usingId));
                return Map.of("list", list, "has_more", false);
            }
        });
        s.get(prefix + "/official_list", call -> {
            Accounts.User user = call.user();
            Voices v = voicesOf(user);
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] official : OFFICIAL) list.add(withStatus(official(s, user, official), v.usingId));
            return Map.of("list", list, "has_more", false);
        });
        s.get(prefix + "/using", call -> {
            Accounts.User user = call.user();
            Voices v = voicesOf(user);
            Map<String, Object> item = find(s, user, v, v.usingId);
            return item == null ? null : withStatus(item, v.usingId);
        });
        s.get(prefix + "/detail", call -> {
            Accounts.User user = call.user();
            Voices v = voicesOf(user);
            Map<String, Object> item = find(s, user, v, call.query("model_voice_id"));
            if (item == null) throw new StandInServer.ApiError(10020, "音色不存在");
            return withStatus(item, v.usingId);
        });
        s.put(prefix + "/change_using", call -> {
            Accounts.User user = call.user();
            Voices v = voicesOf(user);
            String id = call.field("model_voice_id");
            if (find(s, user, v, id) == null) throw new StandInServer.ApiError(10020, "音色不存在");
            v.usingId = id;
            return null;
        });
        s.put(prefix + "/change_title", call -> {
            Voices v = voicesOf(call.user());
            String title = call.field("audio_title");
            if (title == null || title.trim().isEmpty()) throw new StandInServer.ApiError(10021, "名称不能为空");
            synchronized (v) {
                for (Map<String, Object> item : v.own) {
                    if (item.get("model_voice_id").equals(call.field("model_voice_id"))) {
                        item.put("audio_title", title.trim());
                        return null;
                    }
                }
            }
            throw new StandInServer.ApiError(10020, "音色不存在");
        });
        s.delete(prefix, call -> {
            Voices v = voicesOf(call.user());
            String id = call.query("model_voice_id");
            synchronized (v) {
                if (!v.own.removeIf(item -> item.get("model_voice_id").equals(id))) {
                    throw new StandInServer.ApiError(10020, "音色不存在");
                }
                if (id.equals(v.usingId)) v.usingId = OFFICIAL[0][0];
            }
            return null;
        });
        // multipart: file, content, server_name, asr_content (AudioUploader.cloneTimbre)
        s.post(prefix + "/clone", call -> {
            Accounts.User user = call.user();
            Map<String, byte[]> parts = CameraApi.multipart(call);
            byte[] file = parts.get("file");
            if (file == null || file.length <= 44) throw new StandInServer.ApiError(10022, "录音为空，请重新录制");
            Voices v = voicesOf(user);
            String id = "clone-" + IDS.incrementAndGet();
            AUDIO.put(id, file);
            String content = text(parts.get("content"));
            Map<String, Object> item;
            synchronized (v) {
                item = voice(s, user, id, "我的声音" + (v.own.size() + 1), "person", content);
                v.own.add(0, item);
                v.usingId = id;
            }
            return withStatus(item, id);
        });
        s.get(prefix + "/audio/{id}", call -> {
            byte[] audio = AUDIO.get(call.param("id"));
            if (audio == null) throw new StandInServer.ApiError(404, 404, "no audio " + call.param("id"));
            return new StandInServer.Raw("audio/wav", audio);
        });
        // multipart: file, content (AudioUploader.uploadAudio)
        s.post("operation-api/tool/audio_asr", call -> {
            call.user();
            Map<String, byte[]> parts = CameraApi.multipart(call);
            ASR_SAMPLES.add((parts.get("file") == null ? 0 : parts.get("file").length) + " bytes: " + text(parts.get("content")));
            return null;
        });
    }

    private static Map<String, Object> find(StandInServer s, Accounts.User user, Voices v, String id) {
        synchronized (v) {
            for (Map<String, Object> item : v.own) if (item.get("model_voice_id").equals(id)) return item;
        }
        for (String[] official : OFFICIAL) if (official[0].equals(id)) return official(s, user, official);
        return null;
    }

    private static Map<String, Object> official(StandInServer s, Accounts.User user, String[] official) {
        return voice(s, user, official[0], official[1], "official", "");
    }

    /** The fields of the app's bean.tts.TimbreItem. */
    private static Map<String, Object> voice(StandInServer s, Accounts.User user, String id, String title, String type, String text) {
        Map<String, Object> item = new LinkedHashMap<>();
        String url = s.baseUrl() + "digital-human-api/v1/user_tts/audio/" + id;
        item.put("user_id", user.id);
        item.put("model_voice_id", id);
        item.put("voice_text", text);
        item.put("user_input_voice_url", url);
        item.put("audio_url", url);
        item.put("audio_title", title);
        item.put("status", "not_using");
        item.put("is_deleted", false);
        item.put("voice_tts_name", id);
        item.put("voice_tts_type", type);
        item.put("type", type);
        item.put("isPlaying", false);
        item.put("server_type", "qingyan");
        return item;
    }

    private static Map<String, Object> withStatus(Map<String, Object> item, String usingId) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        copy.put("status", item.get("model_voice_id").equals(usingId) ? "using" : "not_using");
        return copy;
    }

    /** 2 x common characters / total characters, punctuation and spaces left out. */
    static double similarity(String a, String b) {
        String x = a == null ? "" : a.replaceAll("[\\p{P}\\s]", "");
        String y = b == null ? "" : b.replaceAll("[\\p{P}\\s]", "");
        if (x.isEmpty() || y.isEmpty()) return 0;
        int[][] lcs = new int[x.length() + 1][y.length() + 1];
        for (int i = 1; i <= x.length(); i++) {
            for (int j = 1; j <= y.length(); j++) {
                lcs[i][j] = x.charAt(i - 1) == y.charAt(j - 1) ? lcs[i - 1][j - 1] + 1 : Math.max(lcs[i - 1][j], lcs[i][j - 1]);
            }
        }
        return 2.0 * lcs[x.length()][y.length()] / (x.length() + y.length());
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /** 0.1 s of silence, 16 kHz mono 16-bit PCM (an official voice's sample). */
    private static byte[] silentWav() {
        int dataSize = 3200;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataSize);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, 16000);
        writeInt(out, 32000);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, dataSize);
        out.write(new byte[dataSize], 0, dataSize);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
