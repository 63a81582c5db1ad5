package app.util3;

import android.app.Activity;
import android.content.Intent;

import com.torrator.qingyan.setting.CWebviewActivity;

/**
 * "create_agent_dialog" from an H5 page: opens the agent configuration page (agents/config, where a
 * new agent is set up) in the H5 container.
 */
public final class CreateAgentHelper {
    private CreateAgentHelper() {
    }

    public static void showCreateAgentDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, CWebviewActivity.class);
        intent.putExtra("url", WebUrls.agentsConfigUrl());
        intent.putExtra("title", "创建智能体");
        activity.startActivity(intent);
    }
}
