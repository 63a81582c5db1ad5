package com.torrator.qingyan.bean.agent

/**
 * The reference styles offered for image creation.
 */
data class AIImageData(
    val references: List<ReferenceImageData> = listOf()
)
