package com.torrator.qingyan.bean.studymode

/**
 * The account that study mode switches to (or back from): its user id and tokens.
 */
data class SubAccountData(
    val user_id: String = "",
    val access_token: String = "",
    val refresh_token: String = ""
)
