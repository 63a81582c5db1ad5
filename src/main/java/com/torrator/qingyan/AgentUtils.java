package com.torrator.qingyan;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.torrator.qingyan.homepager.ChatPagerActivity;

import org.json.JSONObject;

/**
 * Opens an agent's chat page: ChatPagerActivity with the bot key and the agent data (JSON with the
 * assistant_id) as "bot_key" / "bot_data", as ChatNavigator does for its entries.
 */
public class AgentUtils {

    public static void startAgentActivity(Activity activity, String assistantId, JSONObject params) {
        startAgentActivity(activity, assistantId, params, "from_tool_center_to_bot");
    }

    public static void startAgentActivity(Activity activity, String assistantId, JSONObject params, String source) {
        if (activity == null) {
            return;
        }
        JSONObject data = params != null ? params : new JSONObject();
        try {
            if (!TextUtils.isEmpty(assistantId)) {
                data.put("assistant_id", assistantId);
            }
        } catch (Exception ignored) {
        }
        Intent intent = new Intent(activity, ChatPagerActivity.class);
        intent.putExtra("bot_key", TextUtils.isEmpty(source) ? "from_tool_center_to_bot" : source);
        intent.putExtra("bot_data", data.toString());
        activity.startActivity(intent);
    }
}
