package tracker

import app.util3.Analytics

/**
 * Usage events of an agent's chat page (entered, a subscription message read) and of its periodic
 * task dialog (shown, edit, submit, save, delete), sent through Analytics with the agent id.
 */
object AgentTracker {
    private const val MODULE = "periodic_task"

    fun reportEnter(agentId: String?) {
        Analytics.getInstance().sendPageViewWithParams("agent", mapOf("ct" to "agent_enter", "assistant_id" to (agentId ?: "")))
    }

    fun trackSubscribeRead(agentId: String?, fromNotice: Boolean) {
        Analytics.getInstance().sendClickWithParams("agent", mapOf("ct" to "subscribe_read", "assistant_id" to (agentId ?: ""), "from_notice" to fromNotice.toString()))
    }

    @JvmStatic
    fun trackPageShow(agentId: String, isCreate: Boolean) {
        Analytics.getInstance().sendPageViewWithParams(MODULE, mapOf("assistant_id" to agentId, "is_create" to isCreate.toString()))
    }

    @JvmStatic
    fun trackEdit(agentId: String) = click("edit", agentId)

    @JvmStatic
    fun trackSubmit(agentId: String) = click("submit", agentId)

    @JvmStatic
    fun trackSave(agentId: String) = click("save", agentId)

    @JvmStatic
    fun trackDelete(agentId: String) = click("delete", agentId)

    private fun click(content: String, agentId: String) {
        Analytics.getInstance().sendClickWithValue(MODULE, content, agentId)
    }
}
