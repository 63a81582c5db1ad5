package app.agent.share;

/** The answer of AgentShareLoader: the shared agent as JSON, or why there is none. */
public interface AgentShareCallback {
    void onSuccess(String assistantData);

    void onFailure(int code, String message);
}
