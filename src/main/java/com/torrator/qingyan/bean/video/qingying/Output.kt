/*
 * Carries only a read-only list of FileList entries, like Input's file_list.
 */
package com.torrator.qingyan.bean.video.qingying

data class Output(
    val file_list: List<FileList>
)
