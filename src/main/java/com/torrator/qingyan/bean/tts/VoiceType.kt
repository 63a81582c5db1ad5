/*
 * Describes one selectable voice and carries mutable isSelected and isPlaying flags for its
 * current state.
 */
package com.torrator.qingyan.bean.tts

data class VoiceType(
    val ttsName: String,
    val showName: String,
    val ttsType: String,
    val sayHello: String,
    var isSelected: Boolean = false,
    var isPlaying: Boolean = false
)
