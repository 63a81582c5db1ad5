package app.agent.share;

import android.text.TextUtils;

import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.AssistantDataSource;

import java.util.Map;

import app.util3.JsonUtils;

/**
 * Loads the agent a shared link names (its "agentId" parameter) for the home to open: the agent's
 * data as JSON on success, the server's status and message on failure (10011: the agent cannot be
 * opened), NOT_A_SHARE when the link names no agent.
 */
public final class AgentShareLoader {
    public static final int NOT_A_SHARE = -999999;

    private AgentShareLoader() {
    }

    public static void load(Map<String, String> params, AgentShareCallback callback) {
        String agentId = params != null ? params.get("agentId") : null;
        if (TextUtils.isEmpty(agentId)) {
            callback.onFailure(NOT_A_SHARE, "");
            return;
        }
        AssistantDataSource.INSTANCE.getAssistant(agentId, new AMRetrofitCallback<Assistant>() {
            @Override
            public void success(Assistant assistant) {
                callback.onSuccess(JsonUtils.toJson(assistant));
            }

            @Override
            public void failed(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }
}
