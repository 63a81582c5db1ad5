package com.torrator.qingyan.bean.tts

import com.google.gson.annotations.SerializedName

/**
 * One message of the TTS WebSocket: "disconnect", or a "transform" packet with base64 audio for a
 * pack (and unique) id. Packets count up from sequence 1; the last one has a negative sequence.
 */
data class CustomTTSData(
    @SerializedName("business_message_type") val businessMessageType: String = "",
    @SerializedName("pack_id") val packId: String = "",
    @SerializedName("unique_id") val uniqueId: String = "",
    @SerializedName("message_content") val messageContent: String = "",
    val sequence: Int = 0,
    val finished: Boolean = false,
    val url: String? = null
) {
    val isTransformMsg: Boolean get() = businessMessageType == "transform"
    val isDisconnectMsg: Boolean get() = businessMessageType == "disconnect"
    val isFirstSequence: Boolean get() = sequence == 1
    val isLastSequence: Boolean get() = sequence < 0
}
