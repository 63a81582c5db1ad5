/*
 * Turns a JSON object into a QuadeRio for Gson. Most fields take the top-level key first, then the
 * matching field of what getAssistant reads from assistant_info, then a fixed default; some have
 * no nested fallback, and six have no default at all, so they stay null when absent. deserialize
 * strips JSON null entries into a copy, reads the nested part and starter_prompts through helpers,
 * then makes one constructor call. safeGetString serves fields that must end up a string whatever
 * the value's JSON type.
 */
package com.torrator.qingyan.bean.agent

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

/**
 * Holds no state, so one instance can serve any number of parses.
 */
class QuadeRioDeserializer : JsonDeserializer<QuadeRio> {

    // 辅助方法：安全获取字符串字段
    private fun safeGetString(jsonObject: JsonObject, key: String): String {
        val element = jsonObject.get(key)
        // Only a JSON string primitive passes; absent keys, JSON null, objects, arrays, numbers
        // and booleans all give an empty string.
        return if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            ""
        } else {
            // Example: {"prompt": 5} yields "" here, whereas the plain asString reads in
            // deserialize would turn the same 5 into "5".
            element.asString
        }
    }

    /**
     * Key names match constructor parameters except at_agent, which fills my_atagent. The direct
     * asString, asInt and asBoolean reads can throw on an object value, and asInt can throw on a
     * non-numeric string; only the safeGetString fields absorb such values.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): QuadeRio {
        // A null json makes the !! throw NullPointerException, and a non-object element makes
        // asJsonObject throw, so only a JSON object gets past this line.
        val source = json?.asJsonObject!!
        // Keys holding a JSON null are left out of this copy, so they read as absent below.
        val jsonObject = JsonObject()
        // The copy shares its element values with source and leaves source itself unchanged.
        source.entrySet().forEach { (k, v) -> if (!v.isJsonNull) jsonObject.add(k, v) }

        // Read before the constructor call because many fields fall back to it. Example: no
        // top-level name and an assistant_info name "A" gives "A"; a top-level name "B" wins over
        // "A"; with neither, name is "". If assistantInfo is null, every such field goes straight
        // to its default.
        val assistantInfo = getAssistant(jsonObject, "assistant_info")
        // Passed to the constructor as returned, with no top-level or nested fallback.
        val starterPrompts = getListFromJsonArray(jsonObject, "starter_prompts")

        // An absent key gives null and falls through to the fallback. A present JSON null was
        // left out of jsonObject above, so it does the same. The non-empty defaults are "xiaozhi", "GLM-4", "1",
        // "agent" and true for enabled and sharable.
        return QuadeRio(
            key = jsonObject.get("key")?.asString ?: assistantInfo?.key ?: "",
            name = jsonObject.get("name")?.asString ?: assistantInfo?.name ?: "",
            type = jsonObject.get("type")?.asString ?: assistantInfo?.type ?: "",
            page_type = jsonObject.get("page_type")?.asString ?: "xiaozhi",
            assistant_id = jsonObject.get("assistant_id")?.asString ?: assistantInfo?.assistant_id
            ?: "",
            assistant_info = assistantInfo,
            summary = jsonObject.get("summary")?.asString ?: "",
            avatar = jsonObject.get("avatar")?.asString ?: assistantInfo?.avatar ?: "",
            model_version = jsonObject.get("model_version")?.asString
                ?: assistantInfo?.model_version ?: "GLM-4",
            icon = jsonObject.get("icon")?.asString ?: "",
            icon_lite = jsonObject.get("icon_lite")?.asString ?: "",
            template = jsonObject.get("template")?.asInt ?: 0,
            user_id = jsonObject.get("user_id")?.asString ?: "",
            user_nickname = jsonObject.get("user_nickname")?.asString
                ?: assistantInfo?.user_nickname ?: "",
            description = jsonObject.get("description")?.asString
                ?: assistantInfo?.description ?: "",
            starter_prompts = starterPrompts,
            hit = jsonObject.get("hit")?.asInt ?: assistantInfo?.hit ?: 0,
            scope = jsonObject.get("scope")?.asInt ?: assistantInfo?.scope ?: 0,
            enabled = jsonObject.get("enabled")?.asBoolean ?: assistantInfo?.enabled ?: true,
            sharable = jsonObject.get("sharable")?.asBoolean ?: assistantInfo?.sharable ?: true,
            show_status = jsonObject.get("show_status")?.asString ?: assistantInfo?.show_status
            ?: "",
            show_msg = jsonObject.get("show_msg")?.asString ?: assistantInfo?.show_msg ?: "",
            title = jsonObject.get("title")?.asString ?: assistantInfo?.title ?: "",
            botFrom = jsonObject.get("botFrom")?.asString ?: assistantInfo?.botFrom ?: "",
            real_prompt = jsonObject.get("real_prompt")?.asString ?: "",
            real_prompt_img = jsonObject.get("real_prompt_img")?.asString ?: "",
            send_prompt = jsonObject.get("send_prompt")?.asString ?: "",
            is_zero = jsonObject.get("is_zero")?.asString ?: "",
            is_networking = jsonObject.get("is_networking")?.asString ?: "1",
            question_prompt = jsonObject.get("question_prompt")?.asString ?: "",
            subscribe_id = jsonObject.get("subscribe_id")?.asString,
            subscribe_is_read = jsonObject.get("subscribe_is_read")?.asBoolean,
            send_imgur = jsonObject.get("send_imgur")?.asString,
            edu_source = jsonObject.get("edu_source")?.asString,
            monitor_source = jsonObject.get("monitor_source")?.asString ?: "agent",
            send_file = jsonObject.get("send_file")?.asString,
            my_atagent = jsonObject.get("at_agent")?.asString,
            is_new = jsonObject.get("is_new")?.asBoolean ?: false,
            prompt = safeGetString(jsonObject, "prompt"),
            chat_net = jsonObject.get("chat_net")?.asBoolean ?: false,
            chat_zero = jsonObject.get("chat_zero")?.asBoolean ?: false,
            chat_dr = jsonObject.get("chat_dr")?.asBoolean ?: false,
            hai_pai_hide_bottom_input = safeGetString(jsonObject, "hai_pai_hide_bottom_input"),
            edu_question_id = safeGetString(jsonObject, "edu_question_id"),
            edu_from_conversation_id = safeGetString(jsonObject, "edu_from_conversation_id")
        )
    }
}
