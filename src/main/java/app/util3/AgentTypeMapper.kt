/*
 * Turns an agent type string into a code string by exact, case-sensitive match.
 */
package app.util3

object AgentTypeMapper {

    fun resolveCode(type: String): String {
        return when {
            isNormalType(type) -> "1"
            // Only the search type yields "2"; any other input, including empty, gives "1".
            isSearchType(type) -> "2"
            else -> "1" // 兜底处理
        }
    }

    /**
     * 是否是“普通”类型
     */
    fun isNormalType(type: String): Boolean {
        return type == "intelligent_agent_normal_type"
    }

    /**
     * 是否是“搜索”类型
     */
    fun isSearchType(type: String): Boolean {
        return type == "intelligent_agent_search_type"
    }
}
