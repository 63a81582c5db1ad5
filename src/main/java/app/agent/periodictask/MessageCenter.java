/*
 * Fetches the task configuration and caches the last non-null answer in one shared instance.
 * getTaskConfig returns null until a fetch succeeds.
 */
package app.agent.periodictask;

import com.torrator.qingyan.bean.agent.AgentTaskConfig;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.RetrofitUtil;

/**
 * Holds the periodic-task configuration (action-api/assistant/customize_subscribe/config) once it
 * was fetched, so the subscribe dialog opens at once the next time.
 */
public class MessageCenter {

    public static final MessageCenter INSTANCE = new MessageCenter();

    private AgentTaskConfig taskConfig;

    public AgentTaskConfig getTaskConfig() {
        return taskConfig;
    }

    public void fetchTaskConfig(TaskConfigCallback callback) {
        RetrofitUtil.getService().getAgentTaskConfig().enqueue(new AMRetrofitCallback<AgentTaskConfig>() {
            @Override
            public void success(AgentTaskConfig data) {
                // A null body counts as a failure and keeps any config cached earlier.
                if (data == null) {
                    callback.onFailed();
                    return;
                }
                // The config is cached before the callback runs, so the callback can already read
                // it through getTaskConfig.
                taskConfig = data;
                callback.onConfigLoaded(data);
            }

            @Override
            public void failed(int code, String msg) {
                callback.onFailed();
            }
        });
    }
}
