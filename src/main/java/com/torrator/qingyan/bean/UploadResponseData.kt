package com.torrator.qingyan.bean

/**
 * Answer of the file upload endpoints (read by hand, not through Retrofit): the envelope with the
 * uploaded file's urls, id, size and, for documents, the text length.
 */
data class UploadResponseData(
    val status: Int = 0,
    val message: String? = null,
    val result: Result? = null
) {
    data class Result(
        val file_url: String? = null,
        val file_temp_url: String? = null,
        val file_id: String? = null,
        val width: String? = null,
        val height: String? = null,
        val content_length: Long = 0
    )
}
