/*
 * Builds assistant objects from Gson JSON trees by hand, reading each field by key and
 * substituting a default wherever a key is absent. getAssistant drives the work, calling
 * getListFromJsonArray for the starter prompts and getAdvancedConfig for the nested advanced
 * settings, which builds the TTS configuration.
 */
package com.torrator.qingyan.bean.agent

import com.google.gson.JsonObject

import java.util.ArrayList

fun getAdvancedConfig(obj: JsonObject, key: String): AssistantAdvanceConfig? {
    // A missing key returns null; a value that is present must be a JSON object, because
    // asJsonObject is called on it.
    val configJson = obj.get(key)?.asJsonObject ?: return null
    // 反序列化 tts_config
    val ttsConfigJson = configJson.get("tts_config")?.asJsonObject ?: return null
    // Missing TTS keys become empty strings, so the non-null AssistantTTSConfig fields always
    // receive a value.
    val type = ttsConfigJson.get("type")?.asString?:""
    val voiceId = ttsConfigJson.get("voice_id")?.asString?:""
    val serverType = ttsConfigJson.get("server_type")?.asString?:""
    val ttsConfig = AssistantTTSConfig(type, voiceId, serverType)

    // 构建 AdvancedConfig 对象
    return AssistantAdvanceConfig(ttsConfig)
}

fun getListFromJsonArray(obj: JsonObject, key: String): List<String> {
    val jsonElement = obj.get(key)
    // A missing key and a non-array value both give an empty list rather than null. Each element
    // goes through asString, so a numeric entry such as 3 becomes "3".
    if (jsonElement != null && jsonElement.isJsonArray) {
        return jsonElement.asJsonArray?.map { it.asString } ?: ArrayList()
    } else {
        return ArrayList()
    }
}

fun getAssistant(parentObj: JsonObject, key: String): Assistant? {
    val obj = parentObj.get(key)?.asJsonObject ?: return null
    val starterPrompts = getListFromJsonArray(obj, "starter_prompts")
    val advancedConfig = getAdvancedConfig(obj, "advanced_config")
    // Each scalar field falls back to a default when its key is absent: empty text, zero for
    // numbers, and false for forum_enabled and is_top, but true for enabled, editable and
    // sharable, and GLM-4 for model_version. The JSON keys hit_7_day and is_top fill hit7Day and
    // isTop.
    return Assistant(
            assistant_id = obj.get("assistant_id")?.asString ?: "",
            user_nickname = obj.get("user_nickname")?.asString ?: "",
            name = obj.get("name")?.asString ?: "",
            description = obj.get("description")?.asString ?: "",
            avatar = obj.get("avatar")?.asString ?: "",
            starter_prompts = starterPrompts,
            pv = obj.get("pv")?.asInt ?: 0,
            hit = obj.get("hit")?.asInt ?: 0,
            scope = obj.get("scope")?.asInt ?: 0,
            enabled = obj.get("enabled")?.asBoolean ?: true,
            forum_enabled = obj.get("forum_enabled")?.asBoolean ?: false,
            editable = obj.get("editable")?.asBoolean ?: true,
            sharable = obj.get("sharable")?.asBoolean ?: true,
            show_status = obj.get("show_status")?.asString ?: "",
            show_msg = obj.get("show_msg")?.asString ?: "",
            botFrom = obj.get("botFrom")?.asString ?: "",
            title = obj.get("title")?.asString?: "",
            key = obj.get("key")?.asString ?: "",
            type = obj.get("type")?.asString ?: "",
            model_version = obj.get("model_version")?.asString ?: "GLM-4",
            hit7Day = obj.get("hit_7_day")?.asInt ?: 0,
            view_type = obj.get("view_type")?.asString ?: "",
            isTop = obj.get("is_top")?.asBoolean ?: false,
            background = obj.get("background")?.asString ?: "",
            advanced_config = advancedConfig,
            real_prompt = obj.get("real_prompt")?.asString ?: "",
            badge = obj.get("badge")?.asString ?: "",
            chat_mode = obj.get("chat_mode")?.asString ?: "",
            history_ids = obj.get("history_ids")?.asString ?: "",
            sourceParams = obj.get("sourceParams")?.asString ?: "",
            claw_id =  obj.get("claw_id")?.asString ?: "",
        )

}
