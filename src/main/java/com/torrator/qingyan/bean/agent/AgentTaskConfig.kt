package com.torrator.qingyan.bean.agent

import com.google.gson.annotations.SerializedName

/**
 * What the periodic task dialog offers: the recommended tags (one of them the custom tag, which has
 * no chips), the hours and repeat rules, and the defaults for a new task.
 */
data class AgentTaskConfig(
    @SerializedName("recommend_list") val recommendList: List<AgentTaskRecommendOption> = listOf(),
    @SerializedName("time_options") val timeOptions: List<AgentSubscribeTimeOption> = listOf(),
    @SerializedName("repeat_rule_options") val repeatRuleOptions: List<AgentSubscribeRepeatRuleOption> = listOf(),
    @SerializedName("default_hour") val defaultHour: AgentSubscribeTimeOption? = null,
    @SerializedName("default_repeat_rule") val defaultRepeatRule: AgentSubscribeRepeatRuleOption? = null,
    @SerializedName("custom_tag_id") val customTagId: String = ""
) {
    fun isCustomTag(id: String?): Boolean = id == customTagId

    fun getHintById(id: String?): String? = recommendList.firstOrNull { it.id == id }?.backgroundText

    fun getSecondTagListById(id: String?): List<String> =
        recommendList.firstOrNull { it.id == id }?.secondTags ?: emptyList()

    fun findRepeatRuleItemById(id: String?): AgentSubscribeRepeatRuleOption? =
        repeatRuleOptions.firstOrNull { it.id == id }

    fun findTimeItemById(id: String?): AgentSubscribeTimeOption? = timeOptions.firstOrNull { it.id == id }
}
