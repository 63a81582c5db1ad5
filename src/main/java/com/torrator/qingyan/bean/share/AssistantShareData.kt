/*
 * Wraps assistant share data; the getters read the assistant and fall back to empty strings when
 * it or a field is null.
 */
package com.torrator.qingyan.bean.share

import com.torrator.qingyan.bean.agent.Assistant

data class AssistantShareData(
    private val short_url: String,
    /**智能体*/
    val assistant: Assistant?,
    var path: String,
    var media_type: String,
    var cover_url: String,
    val description: String,
    val title: String,
    var video_url: String?,
) {
    /**智能体id*/
    val agentId: String get() = assistant?.assistant_id ?: ""
    /**智能体name*/
    val agentName: String get() = assistant?.name ?: ""
    /**智能体描述*/
    val shareDesc: String get() = assistant?.description?:""
    /**智能体对应图片的类型*/
    val mediaType: String get() = media_type ?: ""
    /**
     * Quotes agentName, so a null assistant gives an empty name inside the quotes.
     */
    val shareTitle: String get() = "快来尝试“${agentName}”智能体"
    /**智能体头像*/
    val shareLogo: String get() = assistant?.avatar ?: ""
    /**智能体分享链接*/
    val shortUrl: String
        get() {
            val url = short_url
            // Links that start with http are returned whole; for a path such as /s/abc the result
            // is abc; any other value passes through unchanged.
            return if (url.startsWith("http")) {
                url
            } else {
                if (url.startsWith("/")) url.substringAfterLast("/") else url

            }
        }

}
