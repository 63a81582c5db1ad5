package background;

import android.content.Context;
import android.content.SharedPreferences;

import app.util3.AppContext;

/**
 * The last chat-page background image of each agent (its url), kept across starts so the chat page
 * can show it at once and only reload when the agent's background changed.
 */
public class AgentBackgroundStore {
    private static final AgentBackgroundStore instance = new AgentBackgroundStore();

    public static AgentBackgroundStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return AppContext.getInstance().getContext().getSharedPreferences("agent_background", Context.MODE_PRIVATE);
    }

    public String getBackground(String agentId) {
        return agentId == null ? "" : prefs().getString(agentId, "");
    }

    public void saveBackground(String agentId, String url) {
        if (agentId != null) {
            prefs().edit().putString(agentId, url == null ? "" : url).apply();
        }
    }
}
