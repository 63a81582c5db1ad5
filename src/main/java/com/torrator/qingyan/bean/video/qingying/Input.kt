/*
 * Holds prompt, final_prompt and a read-only list of FileList entries.
 */
package com.torrator.qingyan.bean.video.qingying

data class Input(
    val prompt: String,
    val final_prompt: String,
    val file_list: List<FileList>
)
