/*
 * Maps integer photo type codes to names and groups those names into categories.
 */
package com.torrator.qingyan

object PhotoTypes {
    /**
     * Only 1 and 2 have their own names; 0, negatives and every other value give "multi".
     */
    fun photoTypeName(type: Int): String {
        return when (type) {
            1 -> "single"
            2 -> "judgement"
            else -> "multi"
        }
    }

    fun isSingleOrMulti(photoType: String): Boolean {
        return photoType == "single" || photoType == "multi"
    }

    fun isJudgementType(photoType: String): Boolean {
        return photoType == "judgement" || photoType == "single_explain"
    }
}
