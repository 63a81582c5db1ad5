/*
 * Deserializes an agent list JSON stream, decoded as UTF-8, into AgentListData through Gson's
 * streaming reader.
 */
package com.torrator.qingyan.network.datasource

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.torrator.qingyan.bean.agent.AgentListData
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets

object AtAgentListDataJsonParser {

    fun parseAtAgentListData(stream: InputStream): AgentListData {
        val inputStreamReader = InputStreamReader(stream, Charsets.UTF_8)
        val jsonReader = JsonReader(inputStreamReader)
        // Neither reader is closed here, so the caller remains responsible for closing the stream.
        return Gson().fromJson<AgentListData>(jsonReader, AgentListData::class.java)
    }
}
