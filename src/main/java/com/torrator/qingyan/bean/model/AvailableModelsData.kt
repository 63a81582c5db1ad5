/*
 * Holds an optional default model per role plus the available model list.
 */
package com.torrator.qingyan.bean.model

data class AvailableModelsData(
    val default: DefaultModelByRole?,
    val models: List<ModelItem>?
)
