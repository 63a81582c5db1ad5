// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's productivity-api endpoints, answered from in-memory state.
package server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * productivity-api: each user's research reports, slides and posters by category ("my works",
 * other tabs); addContent() keeps one a productivity agent made.
 */
public final class ProductivityApi {

    private static final Map<String, List<Map<String, Object>>> contents = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static List<Map<String, Object>> of(Accounts.User user, String category) {
        return contents.computeIfAbsent(user.id + "/" + category, k -> new CopyOnWriteArrayList<>());
    }

    /** Keeps a work of the category (research, ppt, poster), newest first; returns its id. */
    public static String addContent(Accounts.User user, String category, String title, String coverUrl) {
        String id = category + ids.incrementAndGet();
        of(user, category).add(0, VideoApi.item(id, user, title, coverUrl, coverUrl, category));
        return id;
    }

    static void register(StandInServer s) {
        s.get("productivity-api/user_content/list", call -> VideoApi.page(of(call.user(), String.valueOf(call.query("category"))), call));
    }
}
