/*
 * Gson-mapped question layout of a photographed page: integer and relative corner coordinates,
 * per-question boxes, image size, optional base64 image and page flags.
 */
package com.torrator.qingyan.bean

data class QuestionPositionData(
    val coordinates: IntCornersPositionData? = null,
    val relatecoords: FloatCornersPositionData? = null,
    val boxs:List<SingleQuestionInfo> = emptyList(),
    val height:Int = 0,
    val width:Int = 0,
    val imagebase64:String? = null,
    val page_id:String? = null,
    val is_question:Boolean = false,
    val photo_type: String = "",
)
