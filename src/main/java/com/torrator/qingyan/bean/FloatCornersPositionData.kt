/*
 * Groups four named FloatCorner points, all required since none has a default.
 */
package com.torrator.qingyan.bean

data class FloatCornersPositionData(
    val lefttop: FloatCorner,
    val righttop: FloatCorner,
    val rightboom: FloatCorner,
    val leftboom: FloatCorner
)
