package com.torrator.qingyan.bean.ucrop

/**
 * 剪切的比例格式
 * @param ratioNormalResId 默认情况下的图标
 * @param isSelected 是否选中
 */

data class UcropRatioType(
    val ratioNormalResId: Int,
    val ratioSelectedResId: Int,
    val ratioType: String,
    var isSelected: Boolean = false,
    var isEnabled: Boolean = true
)
