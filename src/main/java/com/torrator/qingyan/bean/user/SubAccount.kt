/*
 * Immutable record of a teen flag and a main_id string.
 */
package com.torrator.qingyan.bean.user

data class SubAccount(
    val is_teen: Boolean,
    val main_id: String
)
