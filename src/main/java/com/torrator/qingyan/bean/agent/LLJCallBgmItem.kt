/*
 * Pairs an id with a url; both default to empty strings.
 */
package com.torrator.qingyan.bean.agent

data class LLJCallBgmItem(
    val id: String = "",    //唯一id
    val url: String = "",    //	url
) {
}
