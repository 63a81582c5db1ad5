/*
 * Completion result whose three properties all have defaults.
 */
package com.torrator.qingyan.bean.history

data class PartnerCompleteResultData(
    @JvmField
    val is_completed: Boolean = false,
    val rid: String? = null,
    val score: Number = 0
)
