/*
 * Holds one agent's fields, including an optional nested Assistant, and derives from them whether
 * the agent is disabled and which message explains that.
 */
package com.torrator.qingyan.bean.agent

data class QuadeRio @JvmOverloads constructor(
    val key: String,
    val name: String,
    val type: String,
    val page_type: String,
    val assistant_id: String,
    val assistant_info: Assistant?,
    val summary: String,
    val avatar: String,
    val model_version: String,
    val icon: String,
    val icon_lite: String,
    val template: Int,
    val user_id: String,
    val user_nickname: String,
    val description: String,
    val starter_prompts: List<String>?,
    val hit: Int,
    val scope: Int,
    val enabled: Boolean,
    val sharable: Boolean,
    val show_status: String,
    val show_msg: String,
    val title: String,
    val botFrom: String,
    val real_prompt: String,
    val real_prompt_img: String,
    val send_prompt: String,
    val is_zero: String?,
    val is_networking: String?,
    val question_prompt: String,
    val subscribe_id: String?,
    val subscribe_is_read: Boolean?,
    val send_imgur: String?,
    val edu_source: String?,
    val monitor_source: String = "agent",
    val send_file: String?,
    val my_atagent: String?,
    val is_new: Boolean?,
    val prompt: String?,
    val chat_dr: Boolean?,
    val chat_net: Boolean?,
    val chat_zero: Boolean?,
    val hai_pai_hide_bottom_input: String?,
    val edu_question_id: String?,
    val edu_from_conversation_id: String?,
) {
    fun getAgentDisableContent(): String {
        // The elvis applies only in the else branch: an empty show_msg with a null assistant_info
        // or null nested show_msg yields the built-in Chinese fallback text.
        return if (show_msg != "") show_msg else assistant_info?.show_msg ?: "该智能体不可用"
    }

    /**
     * Only the enabled flag decides this; show_status and show_msg are not consulted.
     */
    fun isAgentDisabled(): Boolean = !enabled
}
