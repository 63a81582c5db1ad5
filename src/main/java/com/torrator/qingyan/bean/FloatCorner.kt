/*
 * A point with float X and Y coordinates, both zero by default.
 */
package com.torrator.qingyan.bean

data class FloatCorner(
    val X: Float = 0f,
    val Y: Float = 0f
)
