/*
 * Four nullable strings (two ids, icon and name), all defaulting to null.
 */
package com.torrator.qingyan.bean.history

data class PartnerCreateResultData(
    val agent_id : String? = null,
    val conversation_id : String? = null,
    val icon : String? = null,
    val name : String? = null
)
