// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's video-api endpoints, answered from in-memory state.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * video-api: each user's generated videos ("my works" lists and deletes them); addVideo() keeps a
 * video a generation made, as a finished item of bean.video.qingying.QingyingItem's shape.
 */
public final class VideoApi {

    private static final Map<String, List<Map<String, Object>>> videos = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    static List<Map<String, Object>> of(Accounts.User user) {
        return videos.computeIfAbsent(user.id, k -> new CopyOnWriteArrayList<>());
    }

    /** A work item: one output file (url, cover), finished. */
    static Map<String, Object> item(String id, Accounts.User user, String title, String url, String coverUrl, String chatType) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", title);
        file.put("url", url);
        file.put("cover_url", coverUrl);
        file.put("size", 0);
        file.put("ext", url.substring(url.lastIndexOf('.') + 1));
        file.put("media_type", chatType);
        file.put("resolution", "");
        file.put("video_duration", "5");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("conversation_id", "c" + id);
        m.put("user_id", user.id);
        m.put("input", Map.of("prompt", title, "final_prompt", title, "file_list", List.of()));
        m.put("output", Map.of("file_list", List.of(file)));
        m.put("status", "finished");
        m.put("extra", Map.of("client_platform", "android", "client_channel", ""));
        m.put("updated_at", System.currentTimeMillis() / 1000);
        m.put("plan", "");
        m.put("default_cover_url", coverUrl);
        m.put("chat_type", chatType);
        m.put("title", title);
        m.put("version", "");
        m.put("history_id", "h" + id);
        m.put("engine_id", "");
        m.put("image_url", coverUrl);
        m.put("assistant_id", "");
        m.put("chat_mode", "");
        m.put("size", 0);
        return m;
    }

    /** Keeps a generated video (newest first); returns its id. */
    public static String addVideo(Accounts.User user, String title, String url, String coverUrl) {
        String id = "vid" + ids.incrementAndGet();
        of(user).add(0, item(id, user, title, url, coverUrl, "text2video"));
        return id;
    }

    public static List<String> videoIds(Accounts.User user) {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> m : of(user)) list.add((String) m.get("id"));
        return list;
    }

    /** One page of a work list in bean.video.qingying.QingyingListData's shape. */
    static Map<String, Object> page(List<Map<String, Object>> all, StandInServer.Call call) {
        int page = MainchatApi.intOf(call.query("page"), 1), size = MainchatApi.intOf(call.query("page_size"), 20);
        int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), page * size);
        return Map.of("total", all.size(), "list", new ArrayList<>(all.subList(from, to)), "has_more", to < all.size());
    }

    static void register(StandInServer s) {
        s.get("video-api/v1/chat/list", call -> page(of(call.user()), call));
        s.delete("video-api/v1/chat/{id}", call -> {
            String id = call.param("id");
            if (!of(call.user()).removeIf(m -> m.get("id").equals(id))) throw new StandInServer.ApiError(10004, "作品不存在");
            return Map.of("deleted", id);
        });
    }
}
