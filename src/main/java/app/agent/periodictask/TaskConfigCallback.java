/*
 * onConfigLoaded gets a non-null config; null answers and errors arrive as onFailed.
 */
package app.agent.periodictask;

import com.torrator.qingyan.bean.agent.AgentTaskConfig;

/** Answer of MessageCenter.fetchTaskConfig. */
public interface TaskConfigCallback {
    void onConfigLoaded(AgentTaskConfig taskConfig);

    void onFailed();
}
