/*
 * One reasoning effort option with its display text and effort value.
 */
package com.torrator.qingyan.bean.model

data class ReasoningEffort(
    val display_name:String?,
    val description:String?,
    val effort:String?)
