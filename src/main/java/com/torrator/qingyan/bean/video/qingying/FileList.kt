/*
 * Describes one media file; only width and height are optional, defaulting to null when omitted.
 */
package com.torrator.qingyan.bean.video.qingying

data class FileList(
    val name: String,
    val url: String,
    val cover_url: String,
    val size: Int,
    val ext: String,
    val media_type: String,
    val resolution: String,
    val video_duration: String,
    val width:Int?=null,
    val height:Int?=null
)
