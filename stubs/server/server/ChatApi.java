// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's mainchat-api, backend-api, feed-api endpoints, answered from in-memory state.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent chat pages: guest chat status, agent info, share links, pin/unpin, rating, answer
 * feedback, the @-mention list, education grade, LLJ profile, news interests, periodic tasks.
 * State is kept per user (or per agent) in memory; every answer is built from the request and
 * that state.
 */
public final class ChatApi {

    /** user id -> pinned assistant ids. */
    static final Map<String, Set<String>> PINNED = new ConcurrentHashMap<>();
    /** user id + "/" + assistant id -> {score, content}. */
    static final Map<String, Map<String, Object>> RATINGS = new ConcurrentHashMap<>();
    /** user id -> the "not satisfied" feedback the user sent on answers and memories, oldest first. */
    static final Map<String, List<Map<String, Object>>> FEEDBACK = new ConcurrentHashMap<>();
    /** user id + "/" + assistant id -> grade. */
    static final Map<String, String> GRADES = new ConcurrentHashMap<>();
    /** user id -> {nickname, sex}. */
    static final Map<String, Map<String, Object>> LLJ_PROFILES = new ConcurrentHashMap<>();
    /** user id -> chosen news tags (JSON objects name / tag_type). */
    static final Map<String, JsonArray> NEWS_TAGS = new ConcurrentHashMap<>();
    /** user id + "/" + assistant id -> periodic tasks. */
    static final Map<String, List<Map<String, Object>>> TASKS = new ConcurrentHashMap<>();
    /** user id -> the files of the user's cloud knowledge base (newest first). */
    static final Map<String, List<Map<String, Object>>> KNOWLEDGE = new ConcurrentHashMap<>();
    /** The storage a user's cloud knowledge base has (bytes). */
    static final long KNOWLEDGE_STORAGE = 1L << 30;
    /** user id -> the claw (main conversation id) kept by the user. */
    static final Map<String, String> KEPT_CLAWS = new ConcurrentHashMap<>();
    /** short link path -> the share request it was made for. */
    static final Map<String, JsonObject> SHARES = new ConcurrentHashMap<>();

    static final String[] DEFAULT_TAGS = {"科技", "财经", "体育", "娱乐", "教育"};

    /** The toolkit's agents (assistant_id, name, description): the tools sheet's grid, recent and toolkits. */
    static final String[][] TOOLS = {
            {"tool-ppt", "PPT 助手", "一句话生成演示文稿"},
            {"tool-translate", "翻译助手", "多种语言互译"},
            {"tool-write", "写作助手", "写作、润色和改写"},
    };

    static void register(StandInServer s) {
        s.get("mainchat-api/guest/chat_status", call -> {
            boolean signedIn;
            try {
                call.user();
                signedIn = true;
            } catch (RuntimeException e) {
                signedIn = false;
            }
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("has_login", signedIn);
            status.put("has_chance", true);
            return status;
        });
        s.get("backend-api/assistant/info", call -> assistant(call.query("assistant_id")));
        // The chat page's bottom: the agent's chips (starter) and the prompts for a picked image, file or video.
        s.get("feed-api/v2/welcome/info", call -> {
            String id = call.query("assistant_id");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("assistant_id", id);
            data.put("version", "welcome-" + id);
            data.put("list", new ArrayList<>());
            data.put("starter", Map.of("list", starters(s, id)));
            data.put("scene_prompt", Map.of("list", List.of(
                    Map.of("scene", "image", "prompts", List.of(Map.of("title", "描述图片", "text", "描述这张图片", "prompt", "请描述这张图片的内容"),
                            Map.of("title", "提取文字", "text", "提取图中文字", "prompt", "请提取这张图片里的文字"))),
                    Map.of("scene", "file", "prompts", List.of(Map.of("title", "总结文档", "text", "总结这份文档", "prompt", "请总结这份文档的要点"))),
                    Map.of("scene", "video", "prompts", List.of(Map.of("title", "视频讲了什么", "text", "概括视频", "prompt", "请概括这段视频的内容"))))));
            return data;
        });
        s.get("feed-api/welcome/app_info", call -> new LinkedHashMap<>());

        for (String kind : new String[]{"assistant", "assistant_card", "assistant_qy", "album", "video_chat", "assistant_history"}) {
            s.post("share-api/short/" + kind, call -> share(kind, call.json()));
        }

        s.post("feed-api/assistant_top/assistant", call -> pin(call.user().id, call.field("assistant_id"), true));
        s.put("feed-api/assistant_top/assistant", call -> pin(call.user().id, call.field("assistant_id"), false));
        s.delete("feed-api/assistant_top/assistant", call -> pin(call.user().id, call.field("assistant_id"), false));
        s.post("feed-api/welcome/toolkit/top/{assistant_id}", call -> pin(call.user().id, call.param("assistant_id"), true));
        s.delete("feed-api/welcome/toolkit/top/{assistant_id}", call -> pin(call.user().id, call.param("assistant_id"), false));
        // The tools sheet: its grid, the recently used tools and the toolkits, each tool with the user's pin.
        s.get("feed-api/welcome/toolkit", call -> {
            Set<String> pinned = PINNED.getOrDefault(call.user().id, Set.of());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("primary", List.of(tool(s, TOOLS[0][0], TOOLS[0][1], pinned), tool(s, TOOLS[1][0], TOOLS[1][1], pinned)));
            data.put("recent", List.of(tool(s, TOOLS[1][0], TOOLS[1][1], pinned).get("assistant")));
            data.put("toolkits", List.of(Map.of("label", "写作", "detail", List.of(tool(s, TOOLS[2][0], TOOLS[2][1], pinned)))));
            return data;
        });
        s.get("feed-api/assistant/tool_status/{assistant_id}", call -> {
            String id = call.param("assistant_id");
            Map<String, Object> bot = new LinkedHashMap<>();
            bot.put("key", id);
            bot.put("name", "智能体 " + id);
            bot.put("unread_count", 0);
            bot.put("is_top", PINNED.getOrDefault(call.user().id, Set.of()).contains(id));
            return bot;
        });
        // The agents the user can @-mention whose name holds the keyword: the toolkit's, then the user's partners.
        s.get("feed-api/assistant/mention_list", call -> {
            Accounts.User user = call.user();
            String keyword = call.query("keyword") == null ? "" : call.query("keyword");
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] t : TOOLS) list.add(mentionable(t[0], t[1], t[2], s.baseUrl() + "files/" + t[0] + ".png"));
            for (AgentApi.Partner p : AgentApi.partners(user)) {
                list.add(mentionable(p.agentId, p.title, AgentApi.template(p.clawType)[2], p.icon));
            }
            list.removeIf(a -> !((String) a.get("name")).contains(keyword));
            int size = MainchatApi.intOf(call.query("page_size"), 20);
            return Map.of("list", list.subList(0, Math.min(size, list.size())));
        });

        s.get("feed-api/assistant_feedback/is_self", call -> Map.of("is_self", false));
        s.get("feed-api/assistant_feedback/meet_condition", call -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("has_condition", true);
            m.put("limit", 0);
            return m;
        });
        s.get("feed-api/assistant_feedback/info", call -> {
            String id = call.query("assistant_id");
            Map<String, Object> info = RATINGS.get(call.user().id + "/" + id);
            Map<String, Object> wrapper = new LinkedHashMap<>();
            wrapper.put("info", info);
            return wrapper;
        });
        s.post("feed-api/assistant_feedback/create", call -> {
            String id = call.field("assistant_id");
            String score = call.field("score");
            if (id == null || score == null) {
                throw new StandInServer.ApiError(10001, "assistant_id and score are required");
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("assistant_id", id);
            info.put("score", (int) Double.parseDouble(score));
            info.put("content", call.field("content") == null ? "" : call.field("content"));
            RATINGS.put(call.user().id + "/" + id, info);
            return null;
        });
        // The "not satisfied" sheet of an answer (detail_trample) or a memory (memory_go_feekback).
        s.post("backend-api/v1/score", call -> {
            String messageId = call.field("message_id");
            String score = call.field("score");
            if (messageId == null || messageId.isEmpty() || score == null) {
                throw new StandInServer.ApiError(10001, "message_id and score are required");
            }
            Map<String, Object> feedback = new LinkedHashMap<>();
            feedback.put("message_id", messageId);
            feedback.put("score", (int) Double.parseDouble(score));
            for (String key : new String[]{"history_id", "assistant_id", "from", "reason", "content"}) {
                feedback.put(key, call.field(key) == null ? "" : call.field(key));
            }
            FEEDBACK.computeIfAbsent(call.user().id, k -> new ArrayList<>()).add(feedback);
            return null;
        });

        // An AIU role (the role card's details), named by its number.
        s.get("feed-api/aiu/info/{roleId}", call -> {
            call.user();
            int id = MainchatApi.intOf(call.param("roleId"), 0);
            if (id <= 0) throw new StandInServer.ApiError(10004, "角色不存在");
            Map<String, Object> role = new LinkedHashMap<>();
            role.put("roleId", id);
            role.put("name", "角色" + id);
            role.put("avatarLink", s.baseUrl() + "files/aiu-" + id + ".jpg");
            role.put("background", "");
            role.put("greeting", "你好，我是角色" + id + "。");
            role.put("enabled", true);
            role.put("summary", "AIU 角色 " + id);
            return role;
        });

        // The drawing agent's reference styles (category 1: a reference for an uploaded image).
        s.get("feed-api/drawing/config", call -> {
            List<Map<String, Object>> refs = new ArrayList<>();
            String[][] styles = {{"sketch", "素描", "1"}, {"watercolor", "水彩", "1"}, {"anime", "动漫", "1"}, {"poster", "海报", "2"}};
            for (String[] st : styles) {
                refs.add(Map.of("key", st[0], "label", st[1], "cover", s.baseUrl() + "files/ref-" + st[0] + ".jpg",
                        "category", Integer.parseInt(st[2])));
            }
            return Map.of("references", refs);
        });

        s.get("knowledge/list", call -> {
            List<Map<String, Object>> files = KNOWLEDGE.getOrDefault(call.user().id, List.of());
            int page = MainchatApi.intOf(call.query("page"), 1), size = MainchatApi.intOf(call.query("page_size"), 20);
            long used = 0;
            for (Map<String, Object> f : files) used += ((Number) f.get("content_length")).longValue();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total", files.size());
            data.put("files", files.subList(Math.min(files.size(), (page - 1) * size), Math.min(files.size(), page * size)));
            data.put("storage_info", Map.of("use", used, "total", KNOWLEDGE_STORAGE));
            return data;
        });

        s.get("edu-api/profile/get", call ->
                Map.of("grade", GRADES.getOrDefault(call.user().id + "/" + call.query("assistant_id"), "")));
        s.post("edu-api/profile/update", call -> {
            GRADES.put(call.user().id + "/" + call.field("assistant_id"), String.valueOf(call.field("grade")));
            return null;
        });

        s.get("llj-api/v1/profile_settings/info", call -> {
            Accounts.User user = call.user();
            return LLJ_PROFILES.getOrDefault(user.id, Map.of("nickname", "", "sex", 1));
        });
        s.post("llj-api/v1/profile_settings", call -> {
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("nickname", call.field("nickname"));
            profile.put("sex", call.field("sex") == null ? 1 : (int) Double.parseDouble(call.field("sex")));
            LLJ_PROFILES.put(call.user().id, profile);
            return null;
        });

        s.get("feed-api/news/subscription/tag/list", call -> {
            JsonArray all = new JsonArray();
            for (String name : DEFAULT_TAGS) {
                JsonObject tag = new JsonObject();
                tag.addProperty("name", name);
                tag.addProperty("tag_type", 1);
                all.add(tag);
            }
            JsonObject data = new JsonObject();
            data.add("tag_list", all);
            data.add("user_tag_list", NEWS_TAGS.getOrDefault(call.user().id, new JsonArray()));
            return data;
        });
        s.post("feed-api/news/subscription/tag/list", call -> {
            JsonElement tags = call.json().get("tag_list");
            NEWS_TAGS.put(call.user().id, tags != null && tags.isJsonArray() ? tags.getAsJsonArray() : new JsonArray());
            return null;
        });
        s.post("feed-api/news/subscription/tag/check", call -> {
            String name = call.field("name");
            // A custom interest must be 1..10 characters of text; anything else is refused.
            boolean bad = name == null || name.trim().isEmpty() || name.trim().length() > 10;
            return Map.of("is_sensitive", bad);
        });

        // A VIP talks with one claw: the one kept; the user's other claws are then expired.
        s.put("mainchat-api/claw_agent/keep", call -> {
            String id = call.field("agent_id");
            List<Map<String, Object>> mine = MainchatApi.clawAgents.getOrDefault(call.user().id, List.of());
            if (mine.stream().noneMatch(c -> c.get("id").equals(id))) throw new StandInServer.ApiError(10004, "Claw不存在");
            KEPT_CLAWS.put(call.user().id, id);
            return Map.of("agent_id", id);
        });

        s.get("action-api/assistant/customize_subscribe/config", call -> {
            List<Map<String, Object>> recommend = new ArrayList<>();
            recommend.add(Map.of("id", "news", "title", "资讯速递", "background_text", "想定期了解哪个领域的资讯？",
                    "second_tags", List.of("科技", "财经")));
            recommend.add(Map.of("id", "custom", "title", "自定义", "background_text", "写下要定期执行的任务", "second_tags", List.of()));
            List<Map<String, Object>> hours = new ArrayList<>();
            for (int h = 0; h < 24; h++) hours.add(Map.of("id", String.valueOf(h), "prompt", h + ":00"));
            List<Map<String, Object>> rules = List.of(Map.of("id", "day", "prompt", "每天"),
                    Map.of("id", "week", "prompt", "每周"), Map.of("id", "once", "prompt", "仅一次"));
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("recommend_list", recommend);
            config.put("time_options", hours);
            config.put("repeat_rule_options", rules);
            config.put("default_hour", hours.get(8));
            config.put("default_repeat_rule", rules.get(0));
            config.put("custom_tag_id", "custom");
            return config;
        });
        s.get("action-api/assistant/customize_subscribe/detail/info", call ->
                Map.of("subscribe_list", TASKS.getOrDefault(call.user().id + "/" + call.query("assistant_id"), List.of())));
        s.post("action-api/assistant/customize_subscribe/create", call -> {
            String user = call.user().id;
            String key = user + "/" + call.field("assistant_id");
            if (call.field("user_input") == null || call.field("user_input").trim().isEmpty()) {
                throw new StandInServer.ApiError(10011, "任务内容不能为空");
            }
            long n = TASKS.keySet().stream().filter(k -> k.startsWith(user + "/")).mapToInt(k -> TASKS.get(k).size()).sum();
            Map<String, Object> task = task(call, "task-" + user + "-" + (n + 1));
            TASKS.computeIfAbsent(key, k -> new ArrayList<>()).add(task);
            return Map.of("subscribe_id", task.get("subscribe_id"));
        });
        // Update and delete name only the task (subscribe_id): it is looked up among the user's tasks.
        s.post("action-api/assistant/customize_subscribe/update", call -> {
            String id = call.field("subscribe_id");
            tasksOf(call.user().id).forEach(list -> list.replaceAll(t -> t.get("subscribe_id").equals(id) ? task(call, id) : t));
            return null;
        });
        s.post("action-api/assistant/customize_subscribe/delete", call -> {
            String id = call.field("subscribe_id");
            tasksOf(call.user().id).forEach(list -> list.removeIf(t -> t.get("subscribe_id").equals(id)));
            return null;
        });
        s.post("action-api/assistant/subscribe/read", call -> null);

        // The chat stream (the chat page's question): the answer is built from the question, sent as
        // SSE chunks of the growing answer, and the turn is recorded in the user's history.
        s.post("backend-api/assistant/stream", call -> {
            Accounts.User user = call.user();
            JsonObject body = call.json();
            String assistantId = text(body, "assistant_id");
            String conversationId = text(body, "conversation_id");
            String prompt = text(body, "prompt");
            try {
                prompt = body.getAsJsonArray("messages").get(0).getAsJsonObject().getAsJsonArray("content")
                        .get(0).getAsJsonObject().get("text").getAsString();
            } catch (RuntimeException noMessages) {
                // a plain "prompt" field
            }
            if (prompt.isEmpty()) throw new StandInServer.ApiError(10001, "prompt is required");
            String answer = "关于「" + prompt + "」：这是智能体 " + assistantId + " 的回答。";
            MainchatApi.Conversation c = MainchatApi.record(user, assistantId,
                    conversationId.isEmpty() ? null : conversationId, prompt, answer, System.currentTimeMillis() / 1000);
            String messageId = c.id + "-" + c.turns.size();
            return call.sse(out -> {
                for (int end = Math.min(8, answer.length()); ; end = Math.min(end + 8, answer.length())) {
                    boolean done = end == answer.length();
                    Map<String, Object> content = new LinkedHashMap<>();
                    content.put("type", "text");
                    content.put("text", answer.substring(0, end));
                    Map<String, Object> part = new LinkedHashMap<>();
                    part.put("role", "assistant");
                    part.put("status", done ? "finish" : "init");
                    part.put("content", List.of(content));
                    Map<String, Object> chunk = new LinkedHashMap<>();
                    chunk.put("id", messageId);
                    chunk.put("conversation_id", c.id);
                    chunk.put("assistant_id", assistantId);
                    chunk.put("status", done ? "finish" : "init");
                    chunk.put("parts", List.of(part));
                    out.data(chunk);
                    if (done) break;
                }
                out.data("[DONE]");
            });
        });
    }

    /** A file the user keeps in the cloud knowledge base (what the knowledge page uploads); returns its url. */
    public static String addKnowledgeFile(StandInServer s, Accounts.User user, String name, String type, byte[] bytes) {
        String url = FilesApi.put(s, "kb-" + user.id + "-" + name, bytes);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", name);
        file.put("type", type);
        file.put("url", url);
        file.put("icon", "");
        file.put("upload_date", java.time.LocalDate.now().toString());
        file.put("size", Math.max(1, bytes.length / 1024));
        file.put("content_length", bytes.length);
        file.put("is_invalid", 0);
        KNOWLEDGE.computeIfAbsent(user.id, k -> new ArrayList<>()).add(0, file);
        return url;
    }

    /** A claw agent of the user (made on its web page), named by one id; returns it. */
    public static String addClaw(Accounts.User user, String name) {
        List<Map<String, Object>> mine = MainchatApi.clawAgents.computeIfAbsent(user.id, k -> new ArrayList<>());
        String id = "claw-" + user.id + "-" + (mine.size() + 1);
        Map<String, Object> claw = new LinkedHashMap<>();
        claw.put("id", id);
        claw.put("agent_id", id);
        claw.put("name", name);
        claw.put("title", name);
        claw.put("icon", "");
        mine.add(claw);
        return id;
    }

    /** The user's claws; once one is kept, the others are expired. */
    static List<Map<String, Object>> claws(Accounts.User user) {
        String kept = KEPT_CLAWS.get(user.id);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> claw : MainchatApi.clawAgents.getOrDefault(user.id, List.of())) {
            Map<String, Object> copy = new LinkedHashMap<>(claw);
            copy.put("is_expired", kept != null && !kept.equals(claw.get("id")));
            list.add(copy);
        }
        return list;
    }

    private static String text(JsonObject body, String key) {
        return body != null && body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    static Map<String, Object> assistant(String id) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("assistant_id", id == null ? "" : id);
        a.put("name", "智能体 " + id);
        a.put("description", "");
        a.put("avatar", "");
        a.put("sharable", true);
        a.put("enabled", true);
        return a;
    }

    /** A short link made for the shared agent/image/video: path /s/{kind}-{n}, kept with its request. */
    static Map<String, Object> share(String kind, JsonObject body) {
        String path = "/s/" + kind + "-" + (SHARES.size() + 1);
        SHARES.put(path, body);
        String id = body.has("assistant_id") && !body.get("assistant_id").isJsonNull()
                ? body.get("assistant_id").getAsString() : "";
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("short_url", path);
        data.put("assistant", assistant(id));
        data.put("path", path);
        data.put("media_type", kind.equals("video_chat") ? "video" : "image");
        data.put("cover_url", "");
        data.put("description", "");
        data.put("title", "智能体 " + id);
        data.put("video_url", null);
        return data;
    }

    /** The "not satisfied" feedback the user has sent, oldest first. */
    public static List<Map<String, Object>> feedbackOf(Accounts.User user) {
        return new ArrayList<>(FEEDBACK.getOrDefault(user.id, List.of()));
    }

    /** An agent of the mention list, as bean.agent.Assistant reads it. */
    static Map<String, Object> mentionable(String id, String name, String description, String avatar) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("assistant_id", id);
        a.put("name", name);
        a.put("description", description);
        a.put("avatar", avatar);
        return a;
    }

    /** Whether the user has pinned the assistant (tool) to the home page. */
    public static boolean isPinned(Accounts.User user, String assistantId) {
        return PINNED.getOrDefault(user.id, Set.of()).contains(assistantId);
    }

    /**
     * The agent's chips: write and translate open their panels (the template's slots filled from the
     * scene's params), a prompt is sent (input_require: put in the box), a link opens its page, and
     * each other module chip runs its module (link_type 5: handed to the chat page, no prompt sent).
     */
    static List<Map<String, Object>> starters(StandInServer s, String id) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> style = Map.of("key", "style", "title", "风格", "default_option", "正式",
                "options", List.of(Map.of("label", "正式", "value", "正式"), Map.of("label", "轻松", "value", "轻松")));
        list.add(Map.of("module", "write", "title", "写作", "link_type", 0, "description", "帮你写文章",
                "placeholder", "输入写作主题", "prompt", "请以「{{input}}」为主题，写一篇{{style}}文章",
                "scenes", List.of(Map.of("scene", "article", "param_title", "写作要求", "placeholder", "输入文章主题",
                                "prompt", "请以「{{input}}」为主题，写一篇{{style}}文章", "params", List.of(style)),
                        Map.of("scene", "poem", "placeholder", "输入诗歌题目", "prompt", "请以「{{input}}」为题，写一首诗"))));
        Map<String, Object> source = Map.of("key", "source_lang", "title", "", "default_option", "",
                "options", List.of(Map.of("label", "自动检测", "value", ""), Map.of("label", "中文", "value", "中文"), Map.of("label", "英文", "value", "英文")));
        Map<String, Object> target = Map.of("key", "target_lang", "title", "", "default_option", "英文",
                "options", List.of(Map.of("label", "英文", "value", "英文"), Map.of("label", "中文", "value", "中文"), Map.of("label", "日文", "value", "日文")));
        list.add(Map.of("module", "translate", "title", "翻译", "link_type", 0, "description", "中英互译",
                "placeholder", "输入要翻译的内容", "prompt", "请将下面的{{source_lang}}内容翻译成{{target_lang}}：{{input}}",
                "scenes", List.of(Map.of("scene", "translate", "placeholder", "输入要翻译的内容",
                        "prompt", "请将下面的{{source_lang}}内容翻译成{{target_lang}}：{{input}}", "params", List.of(source, target)))));
        list.add(Map.of("title", "你能做什么", "link_type", 0, "prompt", "智能体 " + id + " 能帮我做什么？"));
        list.add(Map.of("title", "起名字", "link_type", 0, "input_require", true, "prompt", "帮我给这个起个名字："));
        list.add(Map.of("title", "使用指南", "link_type", 1, "link", s.baseUrl() + "assistant/" + id));
        list.add(Map.of("module", "solving_by_photo", "title", "拍照解题", "link_type", 0));
        list.add(Map.of("module", "photo", "title", "拍照", "link_type", 0));
        String[][] modules = {{"one_to_one", "打电话"}, {"crontab", "定时任务"}, {"homework_explanation", "作业讲解"},
                {"photo_answer", "拍解答"}, {"photo_answer_again", "再拍一题"}, {"add_error_notebook", "加错题本"},
                {"composition_requirement", "作文要求"}};
        for (String[] m : modules) {
            list.add(Map.of("module", m[0], "title", m[1], "link_type", 5));
        }
        return list;
    }

    static Map<String, Object> tool(StandInServer s, String id, String name, Set<String> pinned) {
        Map<String, Object> assistant = new LinkedHashMap<>();
        assistant.put("assistant_id", id);
        assistant.put("name", name);
        assistant.put("avatar", s.baseUrl() + "files/" + id + ".png");
        assistant.put("is_top", pinned.contains(id));
        return Map.of("background", s.baseUrl() + "files/" + id + "-bg.png", "assistant", assistant);
    }

    static Object pin(String userId, String assistantId, boolean pinned) {
        if (assistantId == null || assistantId.isEmpty()) {
            throw new StandInServer.ApiError(10001, "assistant_id is required");
        }
        Set<String> set = PINNED.computeIfAbsent(userId, k -> new LinkedHashSet<>());
        if (pinned) {
            set.add(assistantId);
        } else {
            set.remove(assistantId);
        }
        return null;
    }

    static List<List<Map<String, Object>>> tasksOf(String userId) {
        List<List<Map<String, Object>>> lists = new ArrayList<>();
        TASKS.forEach((k, v) -> {
            if (k.startsWith(userId + "/")) lists.add(v);
        });
        return lists;
    }

    static Map<String, Object> task(StandInServer.Call call, String id) {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("subscribe_id", id);
        task.put("first_execute_day", call.field("first_execute_day"));
        task.put("execute_hour", call.field("execute_hour") == null ? 0 : (int) Double.parseDouble(call.field("execute_hour")));
        task.put("repeat_rule", call.field("repeat_rule"));
        task.put("prompt", call.field("prompt"));
        task.put("user_input", call.field("user_input"));
        task.put("subscribe_type", call.field("subscribe_type"));
        task.put("model_type", call.field("model_type"));
        task.put("email", call.field("email") == null ? "" : call.field("email"));
        return task;
    }
}
