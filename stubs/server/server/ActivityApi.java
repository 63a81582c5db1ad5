// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's activity-api endpoints, answered from in-memory state.
package server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * activity-api: task-share codes. A user shares a task as a 12-character code (the app
 * reads it from the clipboard, app/taskshare); another user who sends it to verify_code helps that
 * task once and gets points. Status codes as TaskShareConsumer handles them: 4001 unknown code,
 * 4002 the sharer's own code, 4004 already helped with this code.
 */
public final class ActivityApi {
    static final String CODE_CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
    static final int INVITEE_POINTS = 20;

    static final class Share {
        final String taskId;
        final String ownerId;
        final Set<String> helpers = ConcurrentHashMap.newKeySet();

        Share(String taskId, String ownerId) {
            this.taskId = taskId;
            this.ownerId = ownerId;
        }
    }

    static final Map<String, Share> SHARES = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    static void register(StandInServer s) {
        s.post("activity-api/task_share/verify_code", call -> {
            Accounts.User user = call.user();
            Share share = SHARES.get(String.valueOf(call.field("code")));
            if (share == null) throw new StandInServer.ApiError(4001, "口令不存在");
            if (share.ownerId.equals(user.id)) throw new StandInServer.ApiError(4002, "不能为自己助力");
            if (!share.helpers.add(user.id)) throw new StandInServer.ApiError(4004, "已助力过");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("task_id", share.taskId);
            result.put("invitee_reward_points", INVITEE_POINTS);
            result.put("reward_expires_at", Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
            return result;
        });
    }

    /** The owner shares a task: the code others paste (12 of the characters the app's pattern accepts). */
    public static String shareTask(Accounts.User owner, String taskId) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        SHARES.put(code.toString(), new Share(taskId, owner.id));
        return code.toString();
    }
}
