/*
 * Gson-mapped example entry: a title, a sub_title and a real_prompt, none with a default.
 */
package com.torrator.qingyan.bean.agent

import com.google.gson.annotations.SerializedName

data class Example(
    @SerializedName("title") val title: String, 
    @SerializedName("sub_title") val sub_title: String,
    @SerializedName("real_prompt") val real_prompt: String
)
