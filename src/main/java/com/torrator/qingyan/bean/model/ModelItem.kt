/*
 * Describes one selectable model, with optional reasoning effort choices.
 */
package com.torrator.qingyan.bean.model

data class ModelItem(
    val display_name:String?,
    val description:String?,
    val selected_model:String?,
    val reasoning_efforts: List<ReasoningEffort>?
)
