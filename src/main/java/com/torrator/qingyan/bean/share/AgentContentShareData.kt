/*
 * Carries the share fields for agent content, all non-null, including a short link and a cover
 * URL.
 */
package com.torrator.qingyan.bean.share

data class AgentContentShareData(
    /**短链*/
    val short_url:String,
    val description:String,
    val path:String,
    val media_type:String,
    val cover_url:String
)
