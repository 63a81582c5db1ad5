/*
 * Groups a list of video records with a total count and a has_more flag.
 */
package com.torrator.qingyan.bean.video.qingying

data class QingyingListData(
    val total: Int,
    val list: List<QingyingItem>,
    val has_more: Boolean
)
