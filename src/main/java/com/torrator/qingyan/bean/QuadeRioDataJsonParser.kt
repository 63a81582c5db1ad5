package com.torrator.qingyan.bean

import com.google.gson.GsonBuilder
import com.torrator.qingyan.bean.agent.QuadeRio
import com.torrator.qingyan.bean.agent.QuadeRioDeserializer

object QuadeRioDataJsonParser {
    fun parseQuadeRioData(jsonString: String): QuadeRio {
        // Registering the deserializer makes Gson parse QuadeRio through it instead of by
        // reflection.
        val gson = GsonBuilder()
            .registerTypeAdapter(QuadeRio::class.java, QuadeRioDeserializer())
            .create()

        return gson.fromJson(jsonString, QuadeRio::class.java)
    }
}
