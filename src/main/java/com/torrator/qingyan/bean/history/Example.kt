/*
 * One example entry that pairs a title with its real prompt text.
 */
package com.torrator.qingyan.bean.history

data class Example(
    val real_prompt : String,
    val title: String,
)
