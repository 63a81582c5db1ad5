/*
 * One page of timbre items, filled by Gson, with has_more telling whether further pages exist.
 */
package com.torrator.qingyan.bean.tts

import com.google.gson.annotations.SerializedName

data class TimbreList(
    @SerializedName(value = "list") val list: List<TimbreItem> ,
    val has_more: Boolean
)
