/*
 * A point with integer X and Y coordinates, both zero by default.
 */
package com.torrator.qingyan.bean

data class IntCorner(
    val X: Int = 0,
    val Y: Int = 0
)
