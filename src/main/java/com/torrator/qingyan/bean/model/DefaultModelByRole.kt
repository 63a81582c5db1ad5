/*
 * Maps each role to a default model string; any role may be null.
 */
package com.torrator.qingyan.bean.model

data class DefaultModelByRole(
    val guest:String?,
    val non_vip:String?,
    val vip:String?,
    val svip:String?,
    val agent:String?
)
