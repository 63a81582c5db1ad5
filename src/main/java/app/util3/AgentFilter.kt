package app.util3

object AgentFilter {
    private val EXCLUDED_AGENT_IDS = setOf(
        "668d03b2e99d661ed3c32516",
        "670e3c3e119b48fe5a851149",
        "658a7988b8a9a98d38725745",
        "67ac6fcb143f8d2fd00d3ce9",
        "67cabed6fce0ae01cd721733",
    )

    /**
     * 判断智能体是否允许使用
     *
     * @param agentId         智能体 ID
     * @param aiModelVersion  AI 模型版本，GLM-3 全部过滤
     * @return true  → 允许，放行
     *         false → 过滤，不放行
     */
    fun isAllowedAgent(agentId: String, aiModelVersion: String): Boolean {
        // 过滤指定智能体
        if (agentId in EXCLUDED_AGENT_IDS) return false
        // GLM-3 全部过滤
        if (isGlm3Model(aiModelVersion)) return false
        // 过滤特殊智能体
        if (AgentTypeChecker.isSpecialType(agentId)) return false
        // Checks run in order and the first match rejects the agent, so an excluded ID never
        // reaches the type check.
        return true
    }

    fun isGlm3Model(modelVersion: String): Boolean {
        // The match is exact and case-sensitive, so "glm-3" or "GLM-3-x" are allowed.
        return "GLM-3" == modelVersion
    }
}
