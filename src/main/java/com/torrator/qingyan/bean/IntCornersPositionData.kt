/*
 * Integer counterpart of FloatCornersPositionData: four required IntCorner points.
 */
package com.torrator.qingyan.bean

data class IntCornersPositionData(
    val lefttop: IntCorner,
    val righttop: IntCorner,
    val rightboom: IntCorner,
    val leftboom: IntCorner
)
