// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's memory-api endpoints, answered from in-memory state.
package server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * memory-api/open/memory: each user's memories of a source (main_chat) and the memory switch:
 * list, add / edit (modify_memory), delete one, delete all, confirm asked facts, switch on / off.
 */
public final class MemoryApi {

    /** One user's memories of one source, in insertion order, and the switch. */
    static final class Store {
        boolean on = true;
        final Map<String, Map<String, Object>> memories = new LinkedHashMap<>();
    }

    private static final Map<String, Store> stores = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static Store of(Accounts.User user, String source) {
        return stores.computeIfAbsent(user.id + "/" + (source == null ? "main_chat" : source), k -> new Store());
    }

    /** The memory texts of the user's main chat, oldest first. */
    public static synchronized List<String> memories(Accounts.User user) {
        List<String> texts = new ArrayList<>();
        for (Map<String, Object> m : of(user, "main_chat").memories.values()) texts.add((String) m.get("memory"));
        return texts;
    }

    /** Whether the user's main-chat memory is switched on. */
    public static synchronized boolean isOn(Accounts.User user) {
        return of(user, "main_chat").on;
    }

    /** Adds the texts to the user's main-chat memories, as the app's add does (for a long list). */
    public static synchronized void addMemories(Accounts.User user, List<String> texts) {
        for (String text : texts) add(user, of(user, "main_chat"), text);
    }

    private static Map<String, Object> add(Accounts.User user, Store store, String text) {
        for (Map<String, Object> m : store.memories.values()) {
            if (text.equals(m.get("memory"))) throw new StandInServer.ApiError(1, "memory_duplicated");
        }
        String id = "mem" + ids.incrementAndGet();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("memory", text);
        m.put("created_at", String.valueOf(System.currentTimeMillis() / 1000));
        m.put("hash", Integer.toHexString(text.hashCode()));
        m.put("score", 1.0);
        m.put("user_id", user.id);
        m.put("showItemBg", false);
        store.memories.put(id, m);
        return m;
    }

    static void register(StandInServer s) {
        s.get("memory-api/open/memory", call -> {
            synchronized (MemoryApi.class) {
                Store store = of(call.user(), call.query("source"));
                return Map.of("memory_status", store.on, "memory_list", new ArrayList<>(store.memories.values()));
            }
        });
        s.post("memory-api/open/memory/modify_memory", call -> {
            synchronized (MemoryApi.class) {
                Accounts.User user = call.user();
                Store store = of(user, call.field("source"));
                String text = call.field("memory");
                if (text == null || text.trim().isEmpty()) throw new StandInServer.ApiError(1, "memory_no_sense");
                if ("UPDATE".equals(call.field("type"))) {
                    Map<String, Object> m = store.memories.get(call.field("memory_id"));
                    if (m == null) throw new StandInServer.ApiError(10004, "记忆不存在");
                    m.put("memory", text);
                } else {
                    add(user, store, text);
                }
                return Map.of("facts", List.of(text));
            }
        });
        s.post("memory-api/open/memory/confirm_memory", call -> {
            synchronized (MemoryApi.class) {
                Accounts.User user = call.user();
                Store store = of(user, call.field("source"));
                int n = 0;
                if ("true".equals(call.field("confirm"))) {
                    for (JsonElement fact : call.json().getAsJsonArray("facts")) {
                        add(user, store, fact.getAsString());
                        n++;
                    }
                }
                return Map.of("added", n);
            }
        });
        s.post("memory-api/open/memory/delete_memory", call -> {
            synchronized (MemoryApi.class) {
                if (of(call.user(), call.field("source")).memories.remove(call.field("memory_id")) == null) {
                    throw new StandInServer.ApiError(10004, "记忆不存在");
                }
                return Map.of("deleted", 1);
            }
        });
        s.post("memory-api/open/memory/delete_all_memory", call -> {
            synchronized (MemoryApi.class) {
                Store store = of(call.user(), call.field("source"));
                int n = store.memories.size();
                store.memories.clear();
                return Map.of("deleted", n);
            }
        });
        s.get("memory-api/open/memory/set_memory_status", call -> {
            synchronized (MemoryApi.class) {
                Store store = of(call.user(), "main_chat");
                store.on = Boolean.parseBoolean(call.query("memory_switch"));
                return Map.of("memory_status", store.on);
            }
        });
    }
}
