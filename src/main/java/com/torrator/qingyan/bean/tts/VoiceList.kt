/*
 * Wraps the list of available voice types as a single response object.
 */
package com.torrator.qingyan.bean.tts

data class VoiceList(
    val list: List<VoiceType>
)
