/*
 * Gson maps these fields from snake_case JSON names. Because every parameter has a default, Kotlin
 * generates a no-argument constructor, so fields missing from the JSON keep their defaults.
 */
package com.torrator.qingyan.bean

import com.google.gson.annotations.SerializedName

data class CaptureQuestionOutputData(
    @SerializedName("edu_source")
    val eduSource: String = "",
    @SerializedName("new_session")
    val newSession: Boolean = true,
    @SerializedName("photo_type") val photoType: String = "single",
    @SerializedName("pds")
    val pds: String = "",

    @SerializedName("page_img_urls")
    val pageImgUrls:List<OnceCaptureOutputData> = emptyList()
)
