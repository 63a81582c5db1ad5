/*
 * Result of a timbre pre-check: pass flag, similarity score, and the source and destination texts.
 */
package com.torrator.qingyan.bean.tts

data class TimbrePreCheckInfo(
    val is_pass: Boolean,
    val similarity: Double,
    val source_text: String,
    val dest_text: String
)
