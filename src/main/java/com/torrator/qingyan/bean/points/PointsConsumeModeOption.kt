/*
 * Describes one Gson-mapped consumption mode choice; when a field is not set, the Kotlin defaults
 * leave the option available and unselected.
 */
package com.torrator.qingyan.bean.points

import com.google.gson.annotations.SerializedName

data class PointsConsumeModeOption(
    val mode: String = "",
    val name: String = "",
    val icon: String? = null,
    val selected: Boolean = false,
    val available: Boolean = true,
    @SerializedName("unavailable_tip")
    val unavailableTip: String? = null
) {
    /**
     * Named values that the mode field is expected to hold.
     */
    companion object {
        const val MODE_QINGYAN_SUBSCRIBE = "qingyan_subscribe"
        const val MODE_GLM_CODING_PLAN = "glm_coding_plan"
    }
}
