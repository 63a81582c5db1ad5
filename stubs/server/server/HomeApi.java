// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's feed-api endpoints, answered from in-memory state.
package server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The home shell (homepager): the message-center badge (notifications per user, unread until
 * read_all). The update check's releases (operation-api/config/app_old_version) are the pay part's PayApi.
 */
public final class HomeApi {
    /** user id -> the user's notifications ({title, content, read}). */
    static final Map<String, List<Map<String, Object>>> NOTIFICATIONS = new ConcurrentHashMap<>();

    static void register(StandInServer s) {
        s.get("feed-api/notification/v1/badge", call -> {
            long unread = notificationsOf(call.user()).stream().filter(n -> !Boolean.TRUE.equals(n.get("read"))).count();
            Map<String, Object> badge = new LinkedHashMap<>();
            badge.put("badge", String.valueOf(unread));
            return badge;
        });
        s.post("feed-api/notification/v1/read_all", call -> {
            for (Map<String, Object> n : notificationsOf(call.user())) {
                n.put("read", true);
            }
            return null;
        });
    }

    static List<Map<String, Object>> notificationsOf(Accounts.User user) {
        return NOTIFICATIONS.computeIfAbsent(user.id, k -> new CopyOnWriteArrayList<>());
    }

    /** A notification reaches the user's message center (unread). */
    public static void notify(Accounts.User user, String title, String content) {
        Map<String, Object> n = new ConcurrentHashMap<>();
        n.put("title", title);
        n.put("content", content);
        n.put("read", false);
        notificationsOf(user).add(n);
    }
}
