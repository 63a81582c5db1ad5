package app.agent;

import android.app.Activity;
import android.text.TextUtils;

import com.torrator.qingyan.AgentUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.ActivityStateHelper;

/**
 * An agent a link asks the app to open at start (RouterActivity sets it, the home opens it before
 * looking at its other extras). Only education links carry such a launch: the home's link handling
 * reports them and leaves the opening to this.
 */
public final class AgentLaunchState {
    private static final AgentLaunchState INSTANCE = new AgentLaunchState();

    private String agentId;
    private String userId;

    public static AgentLaunchState getInstance() {
        return INSTANCE;
    }

    public synchronized void setLaunchParams(String linkSource, String agentId, String userId) {
        boolean launch = TextUtils.equals(linkSource, "education") && !TextUtils.isEmpty(agentId);
        this.agentId = launch ? agentId : null;
        this.userId = launch ? userId : null;
    }

    public synchronized boolean hasPendingLaunch() {
        return agentId != null;
    }

    /** Opens the pending agent unless the activity can't start screens now (then false; it stays pending). */
    public synchronized boolean tryLaunch(Activity activity) {
        if (ActivityStateHelper.isInvalid(activity)) {
            return false;
        }
        launch(activity);
        return true;
    }

    /** Opens the pending agent's chat and clears it. */
    public synchronized void launch(Activity activity) {
        if (agentId == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("navigate_from", "education");
            if (!TextUtils.isEmpty(userId)) {
                data.put("user_id", userId);
            }
        } catch (JSONException ignored) {
        }
        String id = agentId;
        agentId = null;
        userId = null;
        AgentUtils.startAgentActivity(activity, id, data);
    }
}
