/*
 * Wraps one nullable PrivacyItem, so callers must handle privacy being null.
 */
package com.torrator.qingyan.bean.oaid

data class PrivacyUpdateData(
    val privacy: PrivacyItem?
)
