package com.torrator.qingyan.bean.taskshare

/**
 * Answer of a task share code check: the task, and the points the invited user got and until when.
 */
data class VerifyTaskShareCodeResult(
    val task_id: String? = null,
    val invitee_reward_points: Int? = null,
    val reward_expires_at: String? = null
)
