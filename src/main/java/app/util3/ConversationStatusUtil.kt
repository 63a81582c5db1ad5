/*
 * Compares a status string for exact equality with two fixed request codes.
 */
package app.util3

object ConversationStatusUtil {
    fun isPhotoRequest(status: String) = status == "conversation_status_request_photo"

    fun isVoiceCallRequest(status: String) =
        status == "conversation_status_request_record_audio_voice_call"
}
