/*
 * Gson model holding a single flag read from the JSON key can_use.
 */
package com.torrator.qingyan.bean.agent

import com.google.gson.annotations.SerializedName

/**
 * Missing can_use deserializes as false, because all parameters have defaults.
 */
data class LLJPermissionData(
    @SerializedName("can_use")
    val canUse: Boolean = false,
)
