package com.torrator.qingyan.bean.studymode

/**
 * Whether the user has a study mode sub-account, and the parent phone it is bound to.
 */
data class SubAccountStatus(
    val exists: Boolean = false,
    val parent_phone: String? = null
)
