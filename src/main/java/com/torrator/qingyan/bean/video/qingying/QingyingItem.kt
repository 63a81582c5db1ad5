/*
 * Models one video generation record and derives display values from it: the cover and video URLs
 * come from the first output file, and state and kind come from fixed status and chat_type
 * strings.
 */
package com.torrator.qingyan.bean.video.qingying

data class QingyingItem(
    val id: String,
    val conversation_id: String,
    val user_id: String,
    val input: Input,
    val output: Output,
    val status: String,
    val extra: Extra,
    val updated_at: Long,
    val plan: String,
    val default_cover_url: String,
    val chat_type: String,
    val title: String,
    val version: String,
    val history_id: String,
    val engine_id: String,
    val image_url: String,
    val assistant_id: String,
    val chat_mode: String,
    val size: Float
) {
    // Cover of the first file, falling back to the default cover when missing or empty
    val coverUrl: String
        get() = output?.file_list?.getOrNull(0)?.cover_url?.takeIf { it.isNotEmpty() } ?: default_cover_url

    /**
     * Gives an empty string when there is no first output file or its url is null; unlike
     * coverUrl, an empty url is kept as it is.
     */
    val videoUrl: String
        get() = output?.file_list?.getOrNull(0)?.url ?: ""


    fun isProcessing() = status == "processing" || status == "init"
    fun isFinished() = status == "finished"
    fun isFailed() = status == "failure" || status == "cancel"
    fun isImage2Video() = chat_type == "img2video"
    fun isText2Video() = chat_type == "text2video"
}
