package com.torrator.qingyan.network.datasource

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.torrator.qingyan.bean.history.BotList
import com.torrator.qingyan.bean.history.XiaoZhiList


import java.io.InputStream
import java.io.InputStreamReader

object BotListDataJsonParser {
    fun parseBotListData(stream: InputStream): BotList {
        // Text is read with the charset UTF-8 rather than the platform default. Neither reader is
        // closed here, so closing stream stays with the caller.
        val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8))
        return Gson().fromJson(reader, BotList::class.java)
    }

    fun parseXiaozhiListData(stream: InputStream): XiaoZhiList {
        val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8))
        return Gson().fromJson(reader, XiaoZhiList::class.java)
    }
}
