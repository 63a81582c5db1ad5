// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's drawing-api endpoints, answered from in-memory state.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * drawing-api: the image repository of each user (the images the AI drew for them; "my works"
 * lists and deletes them). addImage() keeps an image an image generation made.
 */
public final class DrawingApi {

    private static final Map<String, List<Map<String, Object>>> images = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static List<Map<String, Object>> of(Accounts.User user) {
        return images.computeIfAbsent(user.id, k -> new CopyOnWriteArrayList<>());
    }

    /** Keeps a drawn image in the user's repository (newest first); returns its id. */
    public static String addImage(Accounts.User user, String imageUrl) {
        String id = "img" + ids.incrementAndGet();
        of(user).add(0, Map.of("id", id, "image_url", imageUrl));
        return id;
    }

    public static List<String> imageIds(Accounts.User user) {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> m : of(user)) list.add((String) m.get("id"));
        return list;
    }

    static void register(StandInServer s) {
        s.get("drawing-api/v1/image_repository/list", call -> {
            List<Map<String, Object>> all = of(call.user());
            int page = MainchatApi.intOf(call.query("page"), 1), size = MainchatApi.intOf(call.query("pageSize"), 20);
            int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), page * size);
            return Map.of("list", new ArrayList<>(all.subList(from, to)), "has_more", to < all.size());
        });
        s.delete("drawing-api/v1/image_repository", call -> {
            String id = call.field("id");
            if (!of(call.user()).removeIf(m -> m.get("id").equals(id))) throw new StandInServer.ApiError(10004, "作品不存在");
            return Map.of("deleted", id);
        });
    }
}
