/*
 * Nullable title, icon and description, each defaulting to null when absent.
 */
package com.torrator.qingyan.bean.history

data class PartnerCreateBaseInfoData(
    val title : String? = null,
    val icon : String? = null,
    val description : String? = null
)
