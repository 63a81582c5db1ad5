package com.torrator.qingyan.bean

/**
 * One question found on a photographed page: its id and its corners relative to the image.
 */
data class SingleQuestionInfo(
    val question_id: String = "",
    val relatecoords: FloatCornersPositionData? = null
)
