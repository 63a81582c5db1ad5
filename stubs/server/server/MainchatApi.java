// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's mainchat-api endpoints, answered from in-memory state.
package server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * mainchat-api: the main chat's conversation history of each user (paged list, delete, bulk
 * delete, rename, keyword search) and the user's main-chat claw agents. A conversation is made by
 * record(), which a chat stream calls for each prompt and answer (the history then lists it).
 */
public final class MainchatApi {

    /** One conversation: its turns are {prompt, answer}; updatedAt in seconds. */
    public static final class Conversation {
        public final String id;
        public final String assistantId;
        public String title;
        public long updatedAt;
        public final List<String[]> turns = new ArrayList<>();

        Conversation(String id, String assistantId, String title, long updatedAt) {
            this.id = id;
            this.assistantId = assistantId;
            this.title = title;
            this.updatedAt = updatedAt;
        }
    }

    private static final Map<String, Map<String, Conversation>> conversations = new ConcurrentHashMap<>();
    /** user id -> the user's claw agents (the chat page's claws; ChatApi.addClaw, keep and delete act on them). */
    static final Map<String, List<Map<String, Object>>> clawAgents = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static Map<String, Conversation> of(Accounts.User user) {
        return conversations.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
    }

    /**
     * Adds a turn to the user's conversation (made on its first turn, titled by the prompt) and
     * moves it to the top of the history; a null conversationId starts a new one.
     */
    public static synchronized Conversation record(Accounts.User user, String assistantId, String conversationId,
                                                   String prompt, String answer, long updatedAtSeconds) {
        Map<String, Conversation> mine = of(user);
        Conversation c = conversationId == null ? null : mine.get(conversationId);
        if (c == null) {
            String id = conversationId != null ? conversationId : "conv" + ids.incrementAndGet();
            String title = prompt.length() > 20 ? prompt.substring(0, 20) : prompt;
            c = new Conversation(id, assistantId, title, updatedAtSeconds);
            mine.put(id, c);
        }
        c.turns.add(new String[]{prompt, answer});
        c.updatedAt = updatedAtSeconds;
        return c;
    }

    /** The user's conversations, newest first. */
    public static synchronized List<Conversation> list(Accounts.User user) {
        List<Conversation> all = new ArrayList<>(of(user).values());
        all.sort(Comparator.comparingLong((Conversation c) -> c.updatedAt).reversed());
        return all;
    }

    static void register(StandInServer s) {
        s.get("mainchat-api/v3/conversation/list_terminal", call -> {
            Accounts.User user = call.user();
            String assistantId = call.query("assistant_id");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Conversation c : list(user)) {
                if (assistantId == null || assistantId.isEmpty() || assistantId.equals(c.assistantId)) {
                    rows.add(row(c));
                }
            }
            int page = intOf(call.query("page"), 1), size = intOf(call.query("page_size"), 20);
            List<Map<String, Object>> pageRows = rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("list", pageRows);
            result.put("has_more", page * size < rows.size());
            result.put("top_list", List.of());
            result.put("normal_list", pageRows);
            return result;
        });
        s.post("mainchat-api/conversation/delete", call -> remove(call.user(), List.of(String.valueOf(call.field("conversation_id")))));
        s.post("mainchat-api/conversation/bulk_delete", call -> {
            List<String> idList = new ArrayList<>();
            for (JsonElement e : call.json().getAsJsonArray("conversation_ids")) {
                idList.add(e.getAsString());
            }
            return remove(call.user(), idList);
        });
        s.post("mainchat-api/conversation/modify_title", call -> {
            String title = call.field("title");
            if (title == null || title.trim().isEmpty()) {
                throw new StandInServer.ApiError(10006, "标题不能为空");
            }
            synchronized (MainchatApi.class) {
                Conversation c = of(call.user()).get(call.field("conversation_id"));
                if (c == null) {
                    throw new StandInServer.ApiError(10004, "会话不存在");
                }
                c.title = title;
                return Map.of("conversation_id", c.id, "title", c.title);
            }
        });
        s.post("mainchat-api/conversation/search_log_history", call -> search(call.user(), call.field("query"),
                intOf(call.field("page_num"), 1), intOf(call.field("page_size"), 20)));
        s.get("mainchat-api/claw_agent/list", call -> Map.of("list", ChatApi.claws(call.user())));
        s.delete("mainchat-api/claw_agent", call -> {
            List<Map<String, Object>> mine = clawAgents.getOrDefault(call.user().id, new ArrayList<>());
            String agentId = call.field("agent_id");
            boolean removed = mine.removeIf(a -> String.valueOf(a.get("agent_id")).equals(agentId));
            if (!removed) throw new StandInServer.ApiError(10004, "Claw不存在");
            return Map.of("deleted", 1);
        });
    }

    private static synchronized Map<String, Object> remove(Accounts.User user, List<String> idList) {
        Map<String, Conversation> mine = of(user);
        int n = 0;
        for (String id : idList) {
            if (mine.remove(id) != null) n++;
        }
        if (n == 0) {
            throw new StandInServer.ApiError(10004, "会话不存在");
        }
        return Map.of("deleted", n);
    }

    /** Conversations whose title or one of whose turns holds the word; only the matching turns are listed. */
    private static Map<String, Object> search(Accounts.User user, String query, int page, int size) {
        String word = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Conversation c : list(user)) {
            List<Map<String, Object>> messages = new ArrayList<>();
            synchronized (MainchatApi.class) {
                for (String[] t : c.turns) {
                    if (t[0].toLowerCase(Locale.ROOT).contains(word) || t[1].toLowerCase(Locale.ROOT).contains(word)) {
                        messages.add(Map.of("prompt", t[0], "answer", t[1], "time", String.valueOf(c.updatedAt)));
                    }
                }
            }
            if (!word.isEmpty() && (messages.size() > 0 || c.title.toLowerCase(Locale.ROOT).contains(word))) {
                Map<String, Object> hit = new LinkedHashMap<>();
                hit.put("assistant_id", c.assistantId);
                hit.put("conversation_id", c.id);
                hit.put("message_count", messages.size());
                hit.put("messages", messages);
                hit.put("meta_data", Map.of("chat_mode", "", "subscribe_is_read", true));
                hit.put("nearest_time", String.valueOf(c.updatedAt));
                hit.put("status", 0);
                hit.put("title", c.title);
                hit.put("user_id", user.id);
                hits.add(hit);
            }
        }
        int from = Math.min(hits.size(), (page - 1) * size), to = Math.min(hits.size(), page * size);
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("current_page", page);
        pagination.put("has_next", to < hits.size());
        pagination.put("has_prev", page > 1);
        pagination.put("page_size", size);
        pagination.put("total", hits.size());
        pagination.put("total_pages", (hits.size() + size - 1) / size);
        return Map.of("pagination", pagination, "results", hits.subList(from, to));
    }

    private static Map<String, Object> row(Conversation c) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", c.id);
        row.put("title", c.title);
        row.put("assistant_id", c.assistantId);
        row.put("updated_at", c.updatedAt);
        row.put("recent_prompt", c.turns.isEmpty() ? "" : c.turns.get(c.turns.size() - 1)[0]);
        row.put("status", 0);
        row.put("meta_data", Map.of("chat_mode", ""));
        return row;
    }

    static int intOf(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
