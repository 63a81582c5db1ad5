package app.util3

/**
 * 智能体 ID 判断工具类
 */
object AgentIdChecker {

    /** 特殊智能体 */
    @JvmStatic
    fun isSpecialAgent(agentId: String): Boolean {
        // Exact, case-sensitive comparison against one fixed ID.
        return "65a232c082ff90a2ad2f15e2" == agentId
    }
}
