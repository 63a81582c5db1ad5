// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's agent-api endpoints, answered from in-memory state.
package server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * agent-api: each user's partner agents (claw agents made from the official templates) and the
 * agent conversations of the "more" tab: every partner has its main conversation (meta type
 * "main", opening with the partner's greeting, unread), topics made on a partner ("sub"), groups
 * ("group"). Pin, unpin, rename, delete and unread counts act on that state.
 */
public final class AgentApi {

    /** The official templates (claw_type, name, description). */
    static final String[][] TEMPLATES = {
            {"assistant", "全能助理", "帮你安排日程、整理资料、回答问题"},
            {"tutor", "学习伙伴", "陪你学习，讲题、出题、复盘"},
            {"writer", "写作搭子", "一起构思、写作和润色文章"},
    };

    /** One agent conversation of a user, in the shape of bean.history.ClawAgentData.ClawData. */
    public static final class AgentConversation {
        public final String id;
        public final String agentId;
        public String type;
        public String title;
        public String icon = "";
        public String groupId;
        public boolean top;
        public int unread;
        public String latest = "";
        public long updatedAt;

        AgentConversation(String id, String agentId, String type, String title, long updatedAt) {
            this.id = id;
            this.agentId = agentId;
            this.type = type;
            this.title = title;
            this.updatedAt = updatedAt;
        }
    }

    /** A partner agent: its id, name, template, icon and main conversation. */
    public static final class Partner {
        public final String agentId;
        public String title;
        public final String clawType;
        public final String icon;
        public final String conversationId;

        Partner(String agentId, String title, String clawType, String icon, String conversationId) {
            this.agentId = agentId;
            this.title = title;
            this.clawType = clawType;
            this.icon = icon;
            this.conversationId = conversationId;
        }
    }

    private static final Map<String, Map<String, Partner>> partners = new ConcurrentHashMap<>();
    /** user id + "/" + guide: first-use guides completed (their reward is paid once). */
    private static final java.util.Set<String> GUIDES_DONE = ConcurrentHashMap.newKeySet();
    private static final int GUIDE_REWARD = 1000;
    private static final Map<String, Map<String, AgentConversation>> conversations = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();
    private static final AtomicLong clock = new AtomicLong();

    private static Map<String, Partner> partnersOf(Accounts.User user) {
        return partners.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
    }

    private static Map<String, AgentConversation> conversationsOf(Accounts.User user) {
        return conversations.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
    }

    /** A rising time stamp (seconds), so a later change always sorts above an earlier one. */
    private static long now() {
        return clock.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis() / 1000));
    }

    /** The user's agent conversations: pinned first, then the latest first. */
    public static synchronized List<AgentConversation> list(Accounts.User user) {
        List<AgentConversation> all = new ArrayList<>(conversationsOf(user).values());
        all.sort(Comparator.comparing((AgentConversation c) -> !c.top).thenComparing(c -> -c.updatedAt));
        return all;
    }

    /** The official template (claw_type, name, description) of that claw_type; null when there is none. */
    static String[] template(String clawType) {
        String[] template = null;
        for (String[] t : TEMPLATES) {
            if (t[0].equals(clawType)) template = t;
        }
        return template;
    }

    /** Makes a partner from a template, with its main conversation opening with a greeting (unread). */
    public static synchronized Partner createPartner(Accounts.User user, String clawType, String title, String icon) {
        String[] template = template(clawType);
        if (template == null) {
            throw new StandInServer.ApiError(10002, "模板不存在");
        }
        if (title == null || title.trim().isEmpty() || title.length() > 20) {
            throw new StandInServer.ApiError(10006, "名称不合规");
        }
        String agentId = "agent" + ids.incrementAndGet();
        AgentConversation main = new AgentConversation("aconv" + ids.incrementAndGet(), agentId, "main", title, now());
        main.icon = icon == null ? "" : icon;
        main.unread = 1;
        main.latest = "你好，我是" + title + "，" + template[2] + "。";
        conversationsOf(user).put(main.id, main);
        Partner partner = new Partner(agentId, title, clawType, main.icon, main.id);
        partnersOf(user).put(agentId, partner);
        return partner;
    }

    static void register(StandInServer s) {
        s.get("agent-api/claw_agent/official_template_list", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] t : TEMPLATES) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("claw_type", t[0]);
                m.put("name", t[1]);
                m.put("description", t[2]);
                m.put("full_description", t[2]);
                m.put("icon", "");
                list.add(m);
            }
            return Map.of("list", list);
        });
        s.get("agent-api/claw_agent/create_base_info", call -> {
            int n = partnersOf(call.user()).size() + 1;
            return Map.of("title", "伙伴" + n, "icon", "", "description", "你好，我是你的第" + n + "位伙伴");
        });
        s.post("agent-api/claw_agent", call -> {
            Partner p = createPartner(call.user(), call.field("claw_type"), call.field("title"), call.field("icon"));
            return Map.of("agent_id", p.agentId, "conversation_id", p.conversationId, "icon", p.icon, "name", p.title);
        });
        s.get("agent-api/claw_agent/list", call -> {
            return Map.of("list", claws(call.user()));
        });
        s.get("agent-api/claw_agent/detail", call -> {
            Partner p = partner(call.user(), call.query("agent_id"));
            if (p == null) throw new StandInServer.ApiError(10004, "伙伴不存在");
            return clawData(conversationsOf(call.user()).get(p.conversationId));
        });
        s.put("agent-api/claw_agent/title", call -> {
            synchronized (AgentApi.class) {
                Partner p = partnersOf(call.user()).get(call.field("agent_id"));
                String title = call.field("title");
                if (p == null) throw new StandInServer.ApiError(10004, "伙伴不存在");
                if (title == null || title.trim().isEmpty()) throw new StandInServer.ApiError(10006, "名称不合规");
                p.title = title;
                for (AgentConversation c : conversationsOf(call.user()).values()) {
                    if (c.agentId.equals(p.agentId) && "main".equals(c.type)) c.title = title;
                }
                return Map.of("agent_id", p.agentId, "title", title);
            }
        });
        s.delete("agent-api/claw_agent", call -> {
            synchronized (AgentApi.class) {
                Partner p = removePartner(call.user(), call.field("agent_id"));
                if (p == null) throw new StandInServer.ApiError(10004, "伙伴不存在");
                return Map.of("deleted", p.agentId);
            }
        });
        s.get("agent-api/conversation/list", call -> {
            List<AgentConversation> all = list(call.user());
            boolean noGroup = "true".equals(call.query("no_group"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (AgentConversation c : all) {
                if (!(noGroup && "group".equals(c.type))) rows.add(clawData(c));
            }
            int page = MainchatApi.intOf(call.query("page"), 1), size = MainchatApi.intOf(call.query("page_size"), 20);
            return Map.of("list", rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size)));
        });
        s.post("agent-api/conversation", call -> {
            synchronized (AgentApi.class) {
                Partner p = partnersOf(call.user()).get(call.field("agent_id"));
                if (p == null) throw new StandInServer.ApiError(10004, "伙伴不存在");
                long n = conversationsOf(call.user()).values().stream().filter(c -> c.agentId.equals(p.agentId)).count();
                AgentConversation topic = new AgentConversation("aconv" + ids.incrementAndGet(), p.agentId, "sub", p.title + "的话题" + n, now());
                conversationsOf(call.user()).put(topic.id, topic);
                return Map.of("agent_id", p.agentId, "conversation_id", topic.id, "icon", p.icon, "name", topic.title);
            }
        });
        s.get("agent-api/conversation/total_unread", call -> {
            int total = 0;
            for (AgentConversation c : list(call.user())) total += c.unread;
            return Map.of("total_unread", total);
        });
        s.post("agent-api/conversation/top", call -> pin(call.user(), call.field("conversation_id"), true));
        s.post("agent-api/conversation/cancel_top", call -> pin(call.user(), call.field("conversation_id"), false));
        s.post("agent-api/conversation/update_title", call -> {
            synchronized (AgentApi.class) {
                AgentConversation c = find(call.user(), call.field("conversation_id"));
                String title = call.field("title");
                if (title == null || title.trim().isEmpty()) throw new StandInServer.ApiError(10006, "名称不合规");
                c.title = title;
                return Map.of("conversation_id", c.id, "title", title);
            }
        });
        s.delete("agent-api/conversation/delete", call -> {
            synchronized (AgentApi.class) {
                int n = 0;
                for (JsonElement e : call.json().getAsJsonArray("conversation_ids")) {
                    AgentConversation c = conversationsOf(call.user()).get(e.getAsString());
                    if (c != null && !"main".equals(c.type)) {
                        conversationsOf(call.user()).remove(c.id);
                        n++;
                    }
                }
                if (n == 0) throw new StandInServer.ApiError(10004, "会话不存在");
                return Map.of("deleted", n);
            }
        });
        s.delete("agent-api/group", call -> {
            synchronized (AgentApi.class) {
                String groupId = call.field("group_id");
                boolean removed = conversationsOf(call.user()).values()
                        .removeIf(c -> "group".equals(c.type) && (groupId.equals(c.groupId) || groupId.equals(c.id)));
                if (!removed) throw new StandInServer.ApiError(10004, "群聊不存在");
                return Map.of("deleted", groupId);
            }
        });
        s.put("agent-api/group/base_info", call -> {
            synchronized (AgentApi.class) {
                String groupId = call.field("group_id"), name = call.field("name");
                for (AgentConversation c : conversationsOf(call.user()).values()) {
                    if ("group".equals(c.type) && (groupId.equals(c.groupId) || groupId.equals(c.id))) {
                        c.title = name;
                        return Map.of("group_id", groupId, "name", name);
                    }
                }
                throw new StandInServer.ApiError(10004, "群聊不存在");
            }
        });
        // the home: the claw agents' first-use guide pays its reward once per user; the home title's model list
        s.post("agent-api/claw_agent/complete", call -> {
            boolean first = GUIDES_DONE.add(call.user().id + "/" + call.field("way"));
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("is_completed", true);
            done.put("rid", first ? "reward-" + ids.incrementAndGet() : null);
            done.put("score", first ? GUIDE_REWARD : 0);
            return done;
        });
        s.get("agent-api/operation/detail", call -> {
            if (!"available_models".equals(call.query("tag"))) {
                throw new StandInServer.ApiError(404, "no operation detail for tag " + call.query("tag"));
            }
            return Map.of(
                    "default", Map.of("guest", "glm-flash", "non_vip", "glm-flash", "vip", "glm-plus", "svip", "glm-plus", "agent", "glm-plus"),
                    "models", List.of(
                            Map.of("display_name", "GLM Flash", "description", "快速回答", "selected_model", "glm-flash",
                                    "reasoning_efforts", List.of(Map.of("display_name", "快速", "effort", "none"))),
                            Map.of("display_name", "GLM Plus", "description", "会员模型", "selected_model", "glm-plus",
                                    "reasoning_efforts", List.of(Map.of("display_name", "快速", "effort", "none"),
                                            Map.of("display_name", "深度思考", "effort", "high")))));
        });
    }

    /** feed-api/welcome/v3/assistant_read/{id}: the agent conversation's messages are read. */
    static Map<String, Object> markRead(Accounts.User user, String conversationId) {
        synchronized (AgentApi.class) {
            AgentConversation c = conversationsOf(user).get(conversationId);
            if (c != null) c.unread = 0;
            return Map.of("conversation_id", conversationId, "unread_count", 0);
        }
    }

    /** The partner named by its agent id or by its main conversation id (the chat page's claw id). */
    static synchronized Partner partner(Accounts.User user, String id) {
        for (Partner p : partnersOf(user).values()) {
            if (p.agentId.equals(id) || p.conversationId.equals(id)) return p;
        }
        return null;
    }

    /** The user's partners, in the order they were made. */
    static synchronized List<Partner> partners(Accounts.User user) {
        return new ArrayList<>(partnersOf(user).values());
    }

    /** Removes the partner (by either id) with all its conversations; null when there is none. */
    static synchronized Partner removePartner(Accounts.User user, String id) {
        Partner p = partner(user, id);
        if (p != null) {
            partnersOf(user).remove(p.agentId);
            conversationsOf(user).values().removeIf(c -> c.agentId.equals(p.agentId));
        }
        return p;
    }

    /** The user's partners as claw data (their main conversations). */
    static synchronized List<Map<String, Object>> claws(Accounts.User user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Partner p : partnersOf(user).values()) {
            AgentConversation main = conversationsOf(user).get(p.conversationId);
            list.add(clawData(main != null ? main : new AgentConversation(p.conversationId, p.agentId, "main", p.title, 0)));
        }
        return list;
    }

    private static AgentConversation find(Accounts.User user, String conversationId) {
        AgentConversation c = conversationsOf(user).get(conversationId);
        if (c == null) throw new StandInServer.ApiError(10004, "会话不存在");
        return c;
    }

    private static synchronized Map<String, Object> pin(Accounts.User user, String conversationId, boolean top) {
        AgentConversation c = find(user, conversationId);
        c.top = top;
        return Map.of("conversation_id", c.id, "is_top", top);
    }

    private static Map<String, Object> clawData(AgentConversation c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("agent_id", c.agentId);
        m.put("group_id", c.groupId);
        m.put("title", c.title);
        m.put("name", c.title);
        m.put("icon", c.icon);
        m.put("description", c.latest);
        m.put("update_time", c.updatedAt);
        m.put("meta_data", Map.of("type", c.type, "is_top", c.top, "claw_type", ""));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("unread_count", c.unread);
        message.put("latest_message", Map.of("id", c.id + "-m", "content", c.latest, "created_at", c.updatedAt,
                "sender", Map.of("id", c.agentId, "name", c.title, "role", "assistant")));
        m.put("message", message);
        m.put("unread_count", c.unread);
        return m;
    }
}
