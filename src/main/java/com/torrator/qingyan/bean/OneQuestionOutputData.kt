/*
 * Gson-mapped id and image URL of a single question, both defaulting to empty strings.
 */
package com.torrator.qingyan.bean

import com.google.gson.annotations.SerializedName

data class OneQuestionOutputData(
    @SerializedName("question_id")
    val questionId: String = "",
    @SerializedName("question_url")
    val questionUrl: String = ""
)
